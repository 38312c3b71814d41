package app.bridge;

public final class InvalidRequestException extends Exception {
    public final String requestId;

    /**
     * RequestCodec and RequestParser pass "" when the request's id could not be read or failed validation.
     */
    public InvalidRequestException(String requestId) {
        super("invalid_request");
        this.requestId = requestId;
    }
}
