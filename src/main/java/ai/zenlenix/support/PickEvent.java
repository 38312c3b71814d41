package ai.zenlenix.support;

/**
 * {@code category} is kept only if it is an identifier of at most 64
 * characters; otherwise it becomes {@code "Other"}, or {@code "-"} when it is
 * null, empty or already {@code "-"}.
 */
public final class PickEvent {
    public final long id;
    public final int rank;
    public final int width;
    public final int height;
    public final int depth;
    public final int level;
    public final String category;

    public PickEvent(long id, int rank, int width, int height, int depth, int level, String category) {
        this.id = id;
        this.rank = rank;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.level = level;
        // Length is checked before the pattern: 65 valid characters still give "Other". "my tag"
        // and "9lives" also give "Other".
        this.category = (category == null || category.isEmpty() || "-".equals(category)) ? "-"
                : (category.length() > 64 ? "Other"
                        : category.matches("(?i)[A-Za-z_][A-Za-z0-9_]*") ? category
                                : "Other");
    }
}
