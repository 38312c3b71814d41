/*
 * Keeps a rolling event log as one newline-joined string and holds a shared single-thread
 * executor; mergeEvents touches no state.
 */
package ai.zenlenix.support;

public abstract class PickDiagnostics {
    /** Single background thread executor. */
    public static final java.util.concurrent.ExecutorService ioExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /** Appends {@code fresh} to the non-empty lines of {@code pending} and
     * keeps only the newest {@code maxEntries} lines, newline-joined. */
    @androidx.annotation.NonNull
    public static String mergeEvents(@androidx.annotation.Nullable String pending,
                                      @androidx.annotation.NonNull java.util.ArrayList<String> fresh) {
        java.util.List<String> merged = new java.util.ArrayList<>();
        if (pending != null && !pending.isEmpty()) {
            // Blank lines in the stored string are dropped here, but fresh entries are added
            // without filtering.
            for (String line : pending.split("\n")) {
                if (!line.isEmpty()) {
                    merged.add(line);
                }
            }
        }
        merged.addAll(fresh);

        int maxEntries = 50;
        // Keeps the newest 50 lines: 48 stored plus 5 fresh gives 53, so start is 3 and the three
        // oldest are dropped.
        int start = Math.max(0, merged.size() - Math.max(0, maxEntries));
        StringBuilder joined = new StringBuilder();
        for (int i = start; i < merged.size(); i++) {
            // A separator goes only between entries, so no trailing newline is added.
            if (joined.length() > 0) {
                joined.append('\n');
            }
            joined.append(merged.get(i));
        }
        return joined.toString();
    }
}
