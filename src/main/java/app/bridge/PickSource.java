package app.bridge;

/**
 * Pick outcome kinds; LauncherActivity.showErrorMessages picks the toast by ordinal(), so
 * reordering them changes the messages.
 */
public enum PickSource {
    TOO_LARGE, FAILED_ALL, FAILED_SOME, RECOVERED, RECOVERY_FAILED, NO_FILE
}
