/*
 * Recovers picked files kept under the cache's recovered-picks directory, recording them in the
 * zenlenix_pick_recovery preferences. The recorded keys are saved_at, count, path_i, mime_i,
 * directory, and a delivered list of key=timestamp pairs. recoverPicks runs under LOCK: it returns
 * saved picks that are at most ten minutes old. Otherwise it prunes delivered to recent entries,
 * rewrites the preferences with only that list, and deletes cache entries whose names are not in
 * it. toContentUris turns picks into FileProvider URIs, and moveFile, moveAll and commitMove
 * relocate files by rename with a copy fallback.
 */
package app.bridge;

import androidx.core.content.FileProvider;

import recovery.RecoveryMove;
import recovery.RecoveryResult;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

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

public abstract class PickRecovery {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Serializes recoverPicks' reads and rewrites of the preferences and the recovered-picks
     * directory.
     */
    public static final Object LOCK = new Object();

    /**
     * With multiple false, at most the first pick is converted; each file must lie under a root
     * configured for the packageName + ".pickrecovery" provider, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static Uri[] toContentUris(Context context, ArrayList picks, boolean multiple) {
        int size;
        if (multiple) {
            size = picks.size();
        } else {
            // For example, 3 picks give size 1 and an empty list gives 0, so the result is an
            // empty array rather than an index error.
            size = Math.min(1, picks.size());
        }
        Uri[] uris = new Uri[size];
        for (int i = 0; i < size; i++) {
            uris[i] = FileProvider.getUriForFile(context, context.getPackageName() + ".pickrecovery", ((PickedFile) picks.get(i)).file);
        }
        return uris;
    }

    /**
     * Returns null when "directory" is absent or stored as a non-string type.
     */
    public static String getDirectory(Map values) {
        Object directory = values.get("directory");
        if (directory instanceof String) {
            return (String) directory;
        }
        return null;
    }

    /**
     * A null listFiles result, which happens when the directory is missing or unreadable, leaves
     * everything in place; each unlisted child is removed along with its contents.
     */
    public static void deleteUnlisted(File directory, Set keep) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!keep.contains(child.getName())) {
                    deleteRecursively(child);
                }
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; delete results are not
     * checked, so some entries may remain.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // parses "key=timestamp" pairs, keeping only entries from the last ten minutes
    public static LinkedHashMap parseDelivered(Map values, long now) {
        LinkedHashMap delivered = new LinkedHashMap<>();
        Object raw = values.get("delivered");
        if (raw instanceof String) {
            for (String pair : ((String) raw).split(",")) {
                // separator 0 (empty key) and -1 (no '=') are skipped; lastIndexOf splits at the
                // final '=', and a key still holding '=' then fails isValidKey.
                int separator = pair.lastIndexOf('=');
                if (separator > 0) {
                    String key = pair.substring(0, separator);
                    separator++;
                    long timestamp;
                    try {
                        timestamp = Long.parseLong(pair.substring(separator));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // With now 1000000, k=500000 (age 500000) is kept, while k=300000 (age 700000)
                    // and k=2000000 (future) are dropped.
                    if (isValidKey(key) && timestamp > 0L && now >= timestamp && now - timestamp <= 600000L) {
                        Long previous = (Long) delivered.get(key);
                        // A repeated key keeps its newest timestamp in the position where it was
                        // first seen, so "a=5,b=7,a=9" gives a=9, b=7.
                        if (previous != null) {
                            timestamp = Math.max(previous.longValue(), timestamp);
                        }
                        delivered.put(key, timestamp);
                    }
                }
            }
        }
        return delivered;
    }

    // returns the saved picks if they are recent and still inside the given directory
    public static List loadRecoveredFiles(Map values, File directory, long now) {
        Object savedAt = values.get("saved_at");
        Object count = values.get("count");
        // Both values must have the boxed types that savePrefs writes through putLong and putInt;
        // a count of 0 or less, or a stale or future saved_at, yields the empty list.
        if (savedAt instanceof Long && count instanceof Integer) {
            Integer total = (Integer) count;
            if (total.intValue() > 0) {
                long savedTime = (Long) savedAt;
                if (savedTime > 0L && now >= savedTime && now - savedTime <= 600000L) {
                    ArrayList picks = new ArrayList<>();
                    // At most 500 indices are read even if count is larger; missing paths,
                    // non-files and files outside directory are skipped, so the list can be
                    // shorter than count or even empty.
                    for (int i = 0; i < Math.min(total.intValue(), 500); i++) {
                        Object path = values.get("path_" + i);
                        Object mime = values.get("mime_" + i);
                        if (path instanceof String) {
                            File file = new File((String) path);
                            if (file.isFile()) {
                                boolean inside = false;
                                try {
                                    // Canonical paths resolve ".." and links, and the trailing
                                    // separator stops a sibling such as recovered-picks2 from
                                    // matching; an IOException leaves inside false.
                                    String prefix = directory.getCanonicalPath() + File.separator;
                                    inside = file.getCanonicalPath().startsWith(prefix);
                                } catch (IOException e) {
                                }
                                if (inside) {
                                    // A missing or non-string mime type becomes "".
                                    picks.add(new PickedFile(mime instanceof String ? (String) mime : "", file));
                                }
                            }
                        }
                    }
                    return picks;
                }
            }
        }
        // The shared immutable empty list is returned, so callers must not modify the result on
        // this path.
        return Collections.EMPTY_LIST;
    }

    /**
     * Only ASCII letters, digits, '-' and '_' pass, so a key cannot hold the ',' or '=' that the
     * delivered format splits on.
     */
    public static boolean isValidKey(String key) {
        if (key.isEmpty()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')
                    && ch != '-' && ch != '_') {
                return false;
            }
        }
        return true;
    }

    // renames the file, falling back to copy and delete
    public static boolean moveFile(File source, File target) {
        if (source.renameTo(target)) {
            return true;
        }
        // This runs only when rename fails: the content is streamed in 64 KiB chunks, and any
        // error, including on close, deletes the partial target and returns false.
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            return false;
        }
        // The source is deleted only after both streams closed without error; its delete result is
        // not checked, so true does not prove the source is gone.
        source.delete();
        return true;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zenlenix_pick_recovery", Context.MODE_PRIVATE);
    }

    /**
     * Moves sources[i] to targets[i] pairwise, so targets needs at least as many entries as
     * sources; a source that is no longer a file is skipped without counting as a failure, and
     * after a failure the later pairs are still tried.
     */
    public static boolean moveAll(RecoveryMove move) {
        boolean allMoved = true;
        int i = 0;
        while (true) {
            ArrayList sources = move.sources;
            if (i >= sources.size()) {
                return allMoved;
            }
            File source = ((PickedFile) sources.get(i)).file;
            File target = (File) move.targets.get(i);
            if (source.isFile()) {
                File parent = target.getParentFile();
                // && binds tighter than ||, so the parent check fails only when the parent is
                // missing and mkdirs fails too; moveFile runs only if the target does not exist,
                // so an existing file is never overwritten.
                if (target.exists() || parent != null && !parent.isDirectory() && !parent.mkdirs()
                        || !moveFile(source, target)) {
                    allMoved = false;
                }
            }
            i++;
        }
    }

    public static RecoveryResult recoverPicks(Context context, long now) {
        RecoveryResult result;
        synchronized (LOCK) {
            Map all = getPrefs(context).getAll();
            List picks = loadRecoveredFiles(all, new File(context.getCacheDir(), "recovered-picks"), now);
            // Recent saved picks are returned while the preferences and files stay untouched, so
            // another call within ten minutes returns them again.
            if (!picks.isEmpty()) {
                return new RecoveryResult(getDirectory(all), 3, picks);
            }
            // Rereads all preferences and keeps only recent delivered entries; because savePrefs
            // clears first, saved_at, count, directory and every path and mime key are dropped.
            LinkedHashMap delivered = serializeDelivered(
                    parseDelivered(context.getSharedPreferences("zenlenix_pick_recovery", Context.MODE_PRIVATE).getAll(), now));
            savePrefs(context, delivered);
            // delivered now maps only "delivered" to the joined string, and parsing it again
            // yields the kept keys; every cache child whose name is not one of them is deleted.
            deleteUnlisted(new File(context.getCacheDir(), "recovered-picks"), parseDelivered(delivered, now).keySet());
            result = new RecoveryResult(null, 3, picks);
        }
        return result;
    }

    /**
     * Keeps, in current's order, each pick whose absolute path also appears in previous and that
     * still exists as a file; duplicates in current are kept.
     */
    public static ArrayList filterPresent(List previous, ArrayList current) {
        HashSet paths = new HashSet<>();
        for (PickedFile pick : (List<PickedFile>) previous) {
            paths.add(pick.file.getAbsolutePath());
        }
        ArrayList present = new ArrayList<>();
        for (PickedFile pick : (ArrayList<PickedFile>) current) {
            if (paths.contains(pick.file.getAbsolutePath()) && pick.file.isFile()) {
                present.add(pick);
            }
        }
        return present;
    }

    /**
     * After a successful rename of source to destination, moveAll runs and destination is deleted
     * only if every move succeeded. Otherwise the first move.sources.size() picks are moved to
     * move.targets directly, and source is deleted only if all succeed.
     */
    public static void commitMove(File source, File destination, RecoveryMove move, ArrayList picks) {
        if (source.renameTo(destination)) {
            if (moveAll(move)) {
                deleteRecursively(destination);
                return;
            }
        } else {
            ArrayList sources = new ArrayList<>();
            ArrayList targets = new ArrayList<>();
            // picks needs at least move.sources.size() entries, or subList throws
            // IndexOutOfBoundsException.
            sources.addAll(picks.subList(0, move.sources.size()));
            targets.addAll(move.targets);
            boolean allMoved = true;
            for (int i = 0; i < sources.size(); i++) {
                File pickFile = ((PickedFile) sources.get(i)).file;
                File target = (File) targets.get(i);
                if (pickFile.isFile()) {
                    File parent = target.getParentFile();
                    if (target.exists() || parent != null && !parent.isDirectory() && !parent.mkdirs()
                            || !moveFile(pickFile, target)) {
                        allMoved = false;
                    }
                }
            }
            if (allMoved) {
                deleteRecursively(source);
            }
        }
    }

    // joins the entries as "key=value" pairs under the "delivered" key
    public static LinkedHashMap serializeDelivered(LinkedHashMap delivered) {
        LinkedHashMap values = new LinkedHashMap<>();
        // An empty input gives an empty map, so savePrefs writes no delivered key at all.
        if (delivered.isEmpty()) {
            return values;
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) delivered.entrySet()) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append((String) entry.getKey());
            builder.append('=');
            // For example, {a=5, b=9} becomes "a=5,b=9", the format that parseDelivered reads
            // back.
            builder.append(entry.getValue());
        }
        values.put("delivered", builder.toString());
        return values;
    }

    /**
     * Clearing first makes the map the entire stored content. Integer and Long keep their types so
     * the instanceof checks in loadRecoveredFiles pass, and other values are stored as
     * String.valueOf text. commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean savePrefs(Context context, LinkedHashMap values) {
        SharedPreferences.Editor editor = getPrefs(context).edit().clear();
        for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                editor.putInt((String) entry.getKey(), (Integer) value);
                continue;
            }
            if (value instanceof Long) {
                editor.putLong((String) entry.getKey(), (Long) value);
                continue;
            }
            editor.putString((String) entry.getKey(), String.valueOf(value));
        }
        return editor.commit();
    }
}
