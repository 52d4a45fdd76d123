/*
 * Base for the operations that BasicOperationFactory sets up. The factory hands over itself, the
 * display and the params, in that order, before perform is called, and this class keeps the
 * factory and display for subclasses.
 */
package lu.fenvorix.nexu.flow.operation;

import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * An operation that takes parameters and may run other operations or show dialogs.
 */
public abstract class AbstractCompositeOperation<R> implements Operation<R> {

    private OperationFactory operationFactory;
    private UIDisplay display;

    /**
     * Subclasses read params by position and cast them, so callers must pass them in the
     * documented order.
     */
    public abstract void setParams(Object... params);

    public void setOperationFactory(OperationFactory operationFactory) {
        this.operationFactory = operationFactory;
    }

    protected OperationFactory getOperationFactory() {
        return operationFactory;
    }

    public void setDisplay(UIDisplay display) {
        this.display = display;
    }

    public UIDisplay getDisplay() {
        return display;
    }
}
