/*
 * Immutable outcome in which each constructor fixes which fields are set, so the status tells a
 * reader whether to look at the result or the exception.
 */
package lu.fenvorix.nexu.api.flow;

/**
 * A result value with SUCCESS, a failure status, or an exception with EXCEPTION.
 */
public class OperationResult<R> {

    private final R result;
    private final OperationStatus status;
    private final Exception exception;

    public OperationResult(R result) {
        this.result = result;
        this.status = BasicOperationStatus.SUCCESS;
        this.exception = null;
    }

    /**
     * A failure status leaves both the result and the exception null, and passing SUCCESS here
     * gives a success with a null result.
     */
    public OperationResult(OperationStatus status) {
        this.result = null;
        this.status = status;
        this.exception = null;
    }

    public OperationResult(Exception exception) {
        this.result = null;
        this.status = BasicOperationStatus.EXCEPTION;
        this.exception = exception;
    }

    public R getResult() {
        return result;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public Exception getException() {
        return exception;
    }
}
