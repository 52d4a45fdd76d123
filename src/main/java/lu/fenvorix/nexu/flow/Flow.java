package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.api.Execution;
import lu.fenvorix.nexu.api.NexuAPI;
import lu.fenvorix.nexu.api.flow.OperationFactory;

/**
 * A request handled from start to end, such as getting a certificate or a signature.
 */
public interface Flow<I, O> {

    void setOperationFactory(OperationFactory operationFactory);

    Execution<O> execute(NexuAPI api, I input) throws Exception;
}
