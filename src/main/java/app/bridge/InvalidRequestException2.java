package app.bridge;

/**
 * The exception carries the request id for the error reply. The id is empty when the id itself
 * could not be validated.
 */
public final class InvalidRequestException2 extends Exception {
    public final String requestId;

    public InvalidRequestException2(String requestId) {
        super("invalid_request");
        this.requestId = requestId;
    }
}
