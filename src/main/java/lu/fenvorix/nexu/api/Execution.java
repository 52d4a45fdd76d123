package lu.fenvorix.nexu.api;

import lu.fenvorix.nexu.api.flow.OperationStatus;

/**
 * Result of a flow or plugin as it is sent back: the response, or the error status and message.
 */
public class Execution<T> {

    private final boolean success;
    private final T response;
    private final String error;
    private String errorMessage;

    public Execution(T response) {
        this.success = true;
        this.response = response;
        this.error = null;
    }

    public Execution(OperationStatus status) {
        this.success = false;
        this.response = null;
        this.error = status.name();
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResponse() {
        return response;
    }

    public String getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
