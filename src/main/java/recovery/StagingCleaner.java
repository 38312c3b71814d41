package recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import move.MoveBatch;
import picker.RecoveryResult;
import provider.FileUris;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Pick recovery helpers: staging hygiene, saved-pick recovery and the
 *  delivery ledger kept in the recovery preferences. */
public abstract class StagingCleaner {

    /**
     * A single thread serialises background work queued here.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards recoverPicks so prefs rewriting and staging deletion do not interleave.
     */
    public static final Object lock = new Object();

    /**
     * Content URIs for the staged files, served by the app's
     * {@code .pickrecovery} provider authority. Only the first file is
     * included unless {@code includeSiblings} is set.
     */
    public static Uri[] buildUris(Context context, ArrayList<PickedFile> staged,
                                  boolean includeSiblings) {
        // Without siblings the array has length 1, or 0 for an empty staging list.
        final int max = includeSiblings ? staged.size() : Math.min(1, staged.size());
        Uri[] uris = new Uri[max];
        for (int i = 0; i < max; i++) {
            uris[i] = FileUris.getUri(context, context.getPackageName() + ".pickrecovery", staged.get(i).file);
        }
        return uris;
    }

    // ---- staging hygiene + saved-pick recovery ----

    /** Removes staging subdirectories not listed in {@code keep}. Delete
     *  failures are ignored. */
    public static void deleteExcept(File parent, Set<String> keep) {
        File[] children = parent.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (!keep.contains(child.getName())) deleteRecursively(child);
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /** Parses the delivery ledger. Entries with malformed tokens, or whose
     *  timestamps are future-dated or older than ten minutes, are ignored;
     *  duplicate tokens keep the latest timestamp. */
    public static LinkedHashMap<String, Long> parseDelivered(Map<String, ?> prefs, long now) {
        LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        Object delivered = prefs.get("delivered");
        if (!(delivered instanceof String)) return result;
        for (String entry : ((String) delivered).split(",")) {
            // The last '=' splits token from timestamp, so "a=b=5" yields token "a=b", which
            // isValidToken then rejects; idx 0 means an empty token.
            int idx = entry.lastIndexOf('=');
            if (idx <= 0) continue;
            String token = entry.substring(0, idx);
            long ts;
            try {
                ts = Long.parseLong(entry.substring(idx + 1));
            } catch (NumberFormatException bad) {
                continue;
            }
            // The window is 600000 ms, ten minutes: with now = 1000000, ts = 300000 is kept
            // (700000 ms old is not; 400000 would be kept only if age ≤ 600000). A ts greater than
            // now is future-dated and dropped.
            if (!isValidToken(token) || ts <= 0
                    || now < ts || now - ts > 600000L) continue;
            Long prior = result.get(token);
            // Duplicates keep their first insertion position in the LinkedHashMap but take the
            // larger timestamp.
            result.put(token, prior == null ? ts : Math.max(prior, ts));
        }
        return result;
    }

    /** Reads a saved-pick record: a fresh timestamp (at most ten minutes old)
     *  and existing regular files located under the canonical staging root.
     *  At most 500 entries are read. Empty list means nothing recoverable. */
    public static List<PickedFile> parseSavedPicks(Map<String, ?> prefs, File root, long now) {
        Object at = prefs.get("saved_at");
        Object count = prefs.get("count");
        if (!(at instanceof Long) || !(count instanceof Integer)
                || (Integer) count <= 0 || (Long) at <= 0
                || now < (Long) at || now - (Long) at > 600000L) {
            return Collections.emptyList();
        }
        ArrayList<PickedFile> files = new ArrayList<>();
        // Missing, non-string or out-of-root entries are skipped without shifting later indices;
        // the cap of 500 bounds reads even if "count" is large.
        for (int i = 0; i < Math.min((Integer) count, 500); i++) {
            Object pathObj = prefs.get("path_" + i);
            Object mimeObj = prefs.get("mime_" + i);
            if (!(pathObj instanceof String)) continue;
            File file = new File((String) pathObj);
            if (!file.isFile()) continue;
            boolean containerOk = false;
            try {
                // An IOException from either canonicalisation leaves containerOk false, so the
                // entry is skipped rather than accepted.
                String rootPath = root.getCanonicalPath() + File.separator;
                // The separator appended to the root makes a sibling such as "recovered-picks2"
                // fail the prefix test, and canonical paths resolve ".." and symlinks before
                // comparing.
                containerOk = file.getCanonicalPath().startsWith(rootPath);
            } catch (IOException ignored) { }
            if (!containerOk) continue;
            // A missing or non-string MIME type becomes an empty string rather than dropping the
            // file.
            files.add(new PickedFile(mimeObj instanceof String ? (String) mimeObj : "", file));
        }
        return files;
    }

    /** Delivery tokens are non-empty and consist only of ASCII letters,
     *  digits, '-' and '_'. */
    public static boolean isValidToken(String t) {
        // Empty tokens are rejected so a ledger entry cannot match an unnamed directory.
        if (t.isEmpty()) return false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_')) return false;
        }
        return true;
    }

    /** Rename with a copy+delete fallback. The source is deleted only after
     *  the copy completed; copy failures delete the partial destination and
     *  return false. */
    public static boolean moveFile(File src, File dst) {
        // renameTo fails across filesystems, which is when the byte copy below is needed.
        if (src.renameTo(dst)) return true;
        try {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            //noinspection ResultOfMethodCallIgnored
            dst.delete();
            return false;
        }
        //noinspection ResultOfMethodCallIgnored
        src.delete();
        return true;
    }

    // ---- recovery prefs + delivery ledger ----

    public static SharedPreferences getRecoveryPrefs(Context context) {
        return context.getSharedPreferences("zenlenix_pick_recovery", 0);
    }

    /**
     * Moves every picked file that still exists to its target. A target that
     * already exists, a parent directory that cannot be created, or a failed
     * move marks the batch as incomplete.
     */
    public static boolean moveAll(MoveBatch batch) {
        boolean allMoved = true;
        for (int i = 0; i < batch.picks.size(); i++) {
            File src = batch.picks.get(i).file;
            File dst = batch.targets.get(i);
            // Sources already gone, for example moved by an earlier attempt, are skipped and do
            // not mark the batch incomplete.
            if (!src.isFile()) continue;
            File parent = dst.getParentFile();
            // An existing target is never overwritten; the batch is reported incomplete instead.
            if (dst.exists()
                    || (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    || !moveFile(src, dst)) {
                allMoved = false;
            }
        }
        return allMoved;
    }

    /**
     * Returns a fresh saved-pick record if there is one. Otherwise the
     * recovery prefs are rewritten to hold only the valid delivery ledger,
     * staging directories not named in it are removed, and an empty result
     * is returned.
     */
    public static RecoveryResult recoverPicks(Context context, long now) {
        synchronized (lock) {
            File pickDir = new File(context.getCacheDir(), "recovered-picks");

            Map<String, ?> picks = getRecoveryPrefs(context).getAll();
            List<PickedFile> fromA = parseSavedPicks(picks, pickDir, now);
            if (!fromA.isEmpty()) {
                // A fresh saved-pick record wins; the ledger and staging directories are left
                // untouched on this path.
                return new RecoveryResult(getDirectory(picks), 0b11, fromA);
            }

            SharedPreferences ledgerPrefs = context.getSharedPreferences(
                    "zenlenix_pick_recovery", 0);
            LinkedHashMap<String, Long> before = parseDelivered(ledgerPrefs.getAll(), now);
            LinkedHashMap<String, String> ledger = encodeDelivered(before);
            saveDelivered(context, ledger);
            // The keep-set is re-parsed from the just-encoded ledger, so only tokens that survived
            // validation and the ten-minute window protect their staging directories; with an
            // empty ledger every staging subdirectory is removed.
            deleteExcept(pickDir, parseDelivered(ledger, now).keySet());
            return new RecoveryResult(null, 0b11, fromA);
        }
    }

    /** Directory stored with the saved picks, or null if it is not a string. */
    public static String getDirectory(Map<String, ?> prefs) {
        Object value = prefs.get("directory");
        return value instanceof String ? (String) value : null;
    }

    /** Entries of {@code fromA} whose path also occurs in {@code fromB} and
     *  that still exist as regular files. */
    public static ArrayList<PickedFile> intersect(List<PickedFile> fromB,
                                                  ArrayList<PickedFile> fromA) {
        HashSet<String> bPaths = new HashSet<>();
        for (PickedFile pf : fromB) bPaths.add(pf.file.getAbsolutePath());
        ArrayList<PickedFile> result = new ArrayList<>();
        for (PickedFile pf : fromA) {
            if (bPaths.contains(pf.file.getAbsolutePath()) && pf.file.isFile()) result.add(pf);
        }
        return result;
    }

    /**
     * Renames {@code from} to {@code backupDir} and then moves the batch; if
     * the rename fails, the files are moved one by one and {@code from} is
     * removed once all of them succeeded.
     */
    public static void moveCacheDir(File from, File backupDir, MoveBatch batch, ArrayList<PickedFile> files) {
        if (from.renameTo(backupDir)) {
            // The backup is removed only when every move succeeded, so files that failed to move
            // stay recoverable in it.
            if (moveAll(batch)) deleteRecursively(backupDir);
            return;
        }
        boolean allMoved = true;
        ArrayList<PickedFile> filesB = new ArrayList<>();
        ArrayList<File> destsB = new ArrayList<>();
        // Assumes files holds at least as many entries as batch.picks, and targets line up with
        // them by index; otherwise subList throws.
        filesB.addAll(files.subList(0, batch.picks.size()));
        destsB.addAll(batch.targets);
        for (int i = 0; i < filesB.size(); i++) {
            File src = filesB.get(i).file;
            File dst = destsB.get(i);
            if (!src.isFile()) continue;
            File parent = dst.getParentFile();
            if (dst.exists()
                    || (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    || !moveFile(src, dst)) {
                allMoved = false;
            }
        }
        // On any failure the original directory is kept so unmoved files are not lost.
        if (allMoved) deleteRecursively(from);
    }

    /** Ledger encoding for the String-valued recovery prefs:
     *  {@code token1=ms,token2=ms}. */
    public static LinkedHashMap<String, String> encodeDelivered(LinkedHashMap<String, Long> ledger) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        // An empty ledger produces no "delivered" key, so saveDelivered leaves the prefs fully
        // cleared.
        if (ledger.isEmpty()) return out;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : ledger.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        out.put("delivered", sb.toString());
        return out;
    }

    /** Clears the recovery prefs and writes the given entries, typed by
     *  value; returns the result of commit(). */
    public static boolean saveDelivered(Context context, LinkedHashMap<String, ?> ledger) {
        // clear() runs before the puts in the same editor, so the commit replaces every prior key,
        // including the saved-pick record, with only these entries.
        SharedPreferences.Editor editor = getRecoveryPrefs(context).edit().clear();
        for (Map.Entry<String, ?> entry : ledger.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else {
                editor.putString(entry.getKey(), String.valueOf(value));
            }
        }
        return editor.commit();
    }
}
