/*
 * Builds operations by reflection for the flows and for composite operations that start further
 * operations. Each composite it creates gets this same factory, so operations it starts in turn
 * share the display set here.
 */
package lu.fenvorix.nexu.flow;

import lu.fenvorix.nexu.NexuException;
import lu.fenvorix.nexu.api.flow.Operation;
import lu.fenvorix.nexu.api.flow.OperationFactory;
import lu.fenvorix.nexu.flow.operation.AbstractCompositeOperation;
import lu.fenvorix.nexu.view.core.UIDisplay;

/**
 * Creates operations through their no-argument constructor and hands them the parameters, this
 * factory and the display.
 */
public class BasicOperationFactory implements OperationFactory {

    private UIDisplay display;

    /**
     * Must be set before getOperation is called; a composite created earlier keeps a null display.
     */
    public void setDisplay(UIDisplay display) {
        this.display = display;
    }

    /**
     * The class needs an accessible no-argument constructor, or the ReflectiveOperationException
     * comes back as a NexuException. Only composite operations receive the factory, display and
     * params; any other operation is returned bare and its params are dropped.
     */
    @Override
    public <T extends Operation<?>> T getOperation(Class<T> operationClass, Object... params) {
        try {
            final T operation = operationClass.getDeclaredConstructor().newInstance();
            if (operation instanceof AbstractCompositeOperation) {
                final AbstractCompositeOperation<?> composite = (AbstractCompositeOperation<?>) operation;
                composite.setOperationFactory(this);
                composite.setDisplay(display);
                composite.setParams(params);
            }
            return operation;
        } catch (ReflectiveOperationException e) {
            throw new NexuException("Cannot create operation " + operationClass.getName(), e);
        }
    }
}
