package ai.zenlenix.support;

/**
 * Upload outcome kinds. Reordering them changes their ordinal() values.
 */
public enum UploadOutcome {
    TOO_LARGE, FAILED_ALL, FAILED_SOME, RECOVERED, RECOVERY_FAILED
}
