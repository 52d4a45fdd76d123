package lu.fenvorix.nexu.api.flow;

public interface OperationFactory {
    /**
     * Creates the operation and hands it the parameters.
     */
    <T extends Operation<?>> T getOperation(Class<T> operationClass, Object... params);
}
