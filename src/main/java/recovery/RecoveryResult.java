package recovery;

/**
 * What PickRecovery.recoverPicks found: the saved directory token (a String, or null), a kind code
 * and the fresh saved picks (a List of PickedFile, empty when none).
 */
public final class RecoveryResult {
    public final Object recoveryKey;
    public final int kind;
    public final Object files;

    public RecoveryResult(Object recoveryKey, int kind, Object files) {
        this.recoveryKey = recoveryKey;
        this.kind = kind;
        this.files = files;
    }
}
