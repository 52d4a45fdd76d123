package lu.fenvorix.nexu.api.plugin;

/**
 * Status and body of an HTTP answer, received from a server or sent by a plugin.
 */
public class HttpResponse {

    private final HttpStatus httpStatus;
    private final String content;

    public HttpResponse(HttpStatus httpStatus, String content) {
        this.httpStatus = httpStatus;
        this.content = content;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "HttpResponse{httpStatus=" + httpStatus + ", content='" + content + "'}";
    }
}
