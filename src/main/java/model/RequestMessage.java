package model;

/**
 * A push-bridge request that RequestCodec.parseRequest accepted.
 */
public final class RequestMessage {
    public String id;
    public String type;
}
