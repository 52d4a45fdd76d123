/*
 * The generic outcomes: success, cancellation by the user, or an exception.
 */
package lu.fenvorix.nexu.api.flow;

public enum BasicOperationStatus implements OperationStatus {
    SUCCESS,
    USER_CANCEL,
    EXCEPTION
}
