package lu.fenvorix.nexu.api.flow;

/**
 * An operation to run later, for example when a tray menu item is clicked.
 */
@FunctionalInterface
public interface FutureOperationInvocation<R> {
    OperationResult<R> call(OperationFactory operationFactory);
}
