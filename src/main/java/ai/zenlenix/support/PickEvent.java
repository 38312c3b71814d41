package ai.zenlenix.support;

/**
 * {@code detail} is kept only if it is an identifier of at most 64
 * characters; otherwise it becomes {@code "Other"}, or {@code "-"} when it is
 * null, empty or already {@code "-"}.
 */
public final class PickEvent {
    public final long timeMillis;
    public final int delivery;
    public final int source;
    public final int mediaType;
    public final int sizeBucket;
    public final int outcome;
    public final String detail;

    public PickEvent(long timeMillis, int delivery, int source, int mediaType, int sizeBucket, int outcome, String detail) {
        this.timeMillis = timeMillis;
        this.delivery = delivery;
        this.source = source;
        this.mediaType = mediaType;
        this.sizeBucket = sizeBucket;
        this.outcome = outcome;
        // Length is checked before the pattern: 65 valid characters still give "Other". "my tag"
        // and "9lives" also give "Other".
        this.detail = (detail == null || detail.isEmpty() || "-".equals(detail)) ? "-"
                : (detail.length() > 64 ? "Other"
                        : detail.matches("(?i)[A-Za-z_][A-Za-z0-9_]*") ? detail
                                : "Other");
    }
}
