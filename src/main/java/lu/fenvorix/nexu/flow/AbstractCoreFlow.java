package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.api.flow.OperationResult;
import lu.fenvorix.nexu.view.core.UIDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the request flows: they run operations and turn a failed one into the flow's result.
 */
public abstract class AbstractCoreFlow<I, O> implements Flow<I, O> {

	private static final Logger logger = LoggerFactory.getLogger(AbstractCoreFlow.class);

	private final UIDisplay display;
	private OperationFactory operationFactory;

	protected AbstractCoreFlow(UIDisplay display, NexuAPI api) {
		this.display = display;
	}

	@Override
	public void setOperationFactory(OperationFactory operationFactory) {
		this.operationFactory = operationFactory;
	}

	@Override
	public final Execution<O> execute(NexuAPI api, I input) throws Exception {
		return process(api, input);
	}

	protected abstract Execution<O> process(NexuAPI api, I input) throws Exception;

	protected OperationFactory getOperationFactory() {
		return operationFactory;
	}

	protected UIDisplay getDisplay() {
		return display;
	}

	/**
	 * The failed operation's status, with its exception's message when it failed with one.
	 */
	protected Execution<O> handleErrorOperationResult(OperationResult<?> operationResult) {
		final Execution<O> execution = new Execution<>(operationResult.getStatus());
		if (operationResult.getException() != null) {
			execution.setErrorMessage(operationResult.getException().getMessage());
		}
		return execution;
	}

	/**
	 * Logs the failure and gives it back as an unchecked NexuException to throw.
	 */
	protected NexuException handleException(Exception e) {
		logger.error("Flow failed", e);
		return e instanceof NexuException ? (NexuException) e : new NexuException(e);
	}
}
