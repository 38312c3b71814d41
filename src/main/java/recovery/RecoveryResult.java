package recovery;

/**
 * What PickRecovery.recoverPicks found: the saved directory token (a String, or null), a kind code
 * and the fresh saved picks (a List of PickedFile, empty when none).
 */
public final class RecoveryResult {
    public final Object message;
    public final int kind;
    public final Object files;

    public RecoveryResult(Object message, int kind, Object files) {
        this.message = message;
        this.kind = kind;
        this.files = files;
    }
}
