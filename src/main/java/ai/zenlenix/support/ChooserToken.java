package ai.zenlenix.support;

/**
 * A long tag paired with an arbitrary value, both stored unchanged.
 */
public final class ChooserToken {
    public final long tag;
    public final Object value;

    public ChooserToken(long tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
}
