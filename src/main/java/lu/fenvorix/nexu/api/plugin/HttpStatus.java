package lu.fenvorix.nexu.api.plugin;

/**
 * Enumerator with support of HTTP statuses. For now only used 2 of them, but more may be added
 */
public enum HttpStatus {
    /**
     * Each constant carries its numeric HTTP code, read through getHttpCode.
     */
    OK(200),
    ERROR(500);

    private int httpCode;

    HttpStatus(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
