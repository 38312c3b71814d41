package ai.zenlenix.support;

/**
 * An index paired with a long offset, both stored as given.
 */
public final class ChunkRef {
    public final int index;
    public final long offset;
    public ChunkRef(int index, long offset) {
        this.index = index;
        this.offset = offset;
    }
}
