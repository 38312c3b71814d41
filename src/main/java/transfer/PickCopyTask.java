/*
 * The first, second and third fields hold different objects for each kind and are cast in run, so
 * a caller must pass the types that kind expects or run throws ClassCastException. Kind 1 does all
 * its file and preference work under PickRecovery.LOCK, the lock the recovered-picks dialog
 * buttons also take, so a save and a dialog answer never interleave. copy is the only streaming
 * helper and reports failure by returning false.
 */
package transfer;

import app.bridge.DeferredTask;
import app.bridge.PendingQuery;
import app.bridge.PickRecovery;
import app.bridge.PickedFile;
import app.bridge.PushUtils;
import app.bridge.UriFileCopier;
import app.bridge.UriRequest;
import app.runner.TaskRunner;
import recovery.RecoveryMove;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Pick jobs run on a background executor, chosen by kind. Kind 2 copies picked URIs
 * (uris, resolver, copier, handler, result handler) and posts TaskRunner kind 14 with the results.
 * Kind 1 saves a pick that no chooser callback waits for (context, copied PickedFiles,
 * passed-through URIs, handler, PendingQuery) under cache/recovered-picks/<token>/<i>/<name>,
 * records it in the recovery prefs for PickRecovery.recoverPicks, and posts DeferredTask kind 2
 * with the number saved, or -1 when nothing could be saved.
 */
public final class PickCopyTask implements Runnable {
    /**
     * Kind 2: the picked Uri array; kind 1: the Context.
     */
    public final Object first;
    /**
     * Kind 2: the ContentResolver; kind 1: the ArrayList of copied PickedFile entries.
     */
    public final Object second;
    /**
     * Kind 2: the UriFileCopier; kind 1: the passed-through Uri array.
     */
    public final Object third;
    public final Handler handler;
    /**
     * Never read here; handed unchanged to the job posted at the end.
     */
    public final Object target;
    public final int kind;

    public PickCopyTask(Object first, Object second, Object third, Handler handler, Object target, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.handler = handler;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than 2 takes the save path, not just kind 1.
        if (kind == 2) {
            Uri[] uris = (Uri[]) first;
            ContentResolver resolver = (ContentResolver) second;
            ArrayList<UriRequest> requests = new ArrayList<>(uris.length);
            for (Uri uri : uris) {
                requests.add(new UriRequest(resolver, uri));
            }
            // Copying runs on this background thread; only the results list goes to the handler's
            // thread.
            ArrayList results = ((UriFileCopier) third).copyUris(requests);
            handler.post(new TaskRunner(target, 14, results));
            return;
        }
        Context context = (Context) first;
        Uri[] passed = (Uri[]) third;
        int saved;
        synchronized (PickRecovery.LOCK) {
            long now = System.currentTimeMillis();
            // A fresh random token names both folders, so separate saves never share a folder.
            String token = UUID.randomUUID().toString();
            File staging = new File(new File(context.getCacheDir(), "recovered-picks-staging"), token);
            File directory = new File(new File(context.getCacheDir(), "recovered-picks"), token);
            ContentResolver resolver = context.getContentResolver();
            // Copied so that adding staged picks below leaves the caller's list unchanged.
            ArrayList sources = new ArrayList((ArrayList) second);
            // Passed-through URIs are streamed into the staging folder first.
            for (int i = 0; i < passed.length; i++) {
                // Each URI gets its own index subfolder, so two picks named a.pdf go to
                // staging/0/a.pdf and staging/1/a.pdf without overwriting each other.
                File staged = new File(new File(staging, String.valueOf(i)),
                        PushUtils.sanitizeFileName(new UriRequest(resolver, passed[i]).displayName()));
                String mimeType = null;
                // A failing type lookup only loses the MIME type; the file is still copied and
                // stored with an empty type.
                try {
                    mimeType = PushUtils.normalizeMimeType(resolver.getType(passed[i]));
                } catch (RuntimeException ignored) {
                }
                // A failed copy drops that URI, so indexes in sources stop matching those in
                // passed.
                if (copy(resolver, passed[i], staged)) {
                    sources.add(new PickedFile(mimeType == null ? "" : mimeType, staged));
                }
            }
            ArrayList targets = new ArrayList();
            // Targets are numbered by position in sources: copied picks first, staged ones after.
            for (int i = 0; i < sources.size(); i++) {
                targets.add(new File(new File(directory, String.valueOf(i)), ((PickedFile) sources.get(i)).file.getName()));
            }
            PickRecovery.moveAll(new RecoveryMove(sources, targets));
            // Staging is removed even if some moves failed, so anything left there is discarded.
            PickRecovery.deleteRecursively(staging);
            // savePrefs clears the prefs, so the delivered ledger is written again with the picks.
            LinkedHashMap values = PickRecovery.serializeDelivered(PickRecovery.parseDelivered(PickRecovery.getPrefs(context).getAll(), now));
            int count = 0;
            // Only files present after the move are recorded, at most 500, and numbering has no
            // gaps: targets [present, missing, present] give path_0 and path_1.
            for (int i = 0; i < targets.size() && count < 500; i++) {
                File file = (File) targets.get(i);
                if (file.isFile()) {
                    values.put("path_" + count, file.getAbsolutePath());
                    values.put("mime_" + count, ((PickedFile) sources.get(i)).mimeType);
                    count++;
                }
            }
            // With no file saved, the prefs are not written and the empty folder is deleted.
            if (count > 0) {
                values.put("directory", token);
                values.put("saved_at", now);
                values.put("count", count);
                PickRecovery.savePrefs(context, values);
            } else {
                PickRecovery.deleteRecursively(directory);
            }
            saved = count > 0 ? count : -1;
        }
        // Posted after the lock is released, so the posted job does not run while this thread
        // holds it.
        handler.post(new DeferredTask(target, saved, 2));
    }

    private static boolean copy(ContentResolver resolver, Uri uri, File file) {
        File parent = file.getParentFile();
        // The parent folder is created if needed; if that fails, no stream is opened.
        if (parent == null || !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // Both streams are closed before the catch runs, so the delete there acts on a closed
        // file.
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // A null stream becomes an IOException so it takes the same delete-and-fail path.
            if (in == null) {
                throw new IOException("no stream");
            }
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException | RuntimeException error) {
            file.delete();
            return false;
        }
    }
}
