package http;

/**
 * A push API answer: status code and up to 16384 characters of body.
 */
public final class HttpResult {
    public final int statusCode;
    public final String body;

    public HttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
