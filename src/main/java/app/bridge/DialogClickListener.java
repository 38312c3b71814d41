package app.bridge;

import ai.zenlenix.app.LauncherActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Flat dialog click listener that invokes methods on target via switch dispatch.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final Object payload;
    public final int action;
    public final Object target;

    public DialogClickListener(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (action) {
            case 0: {
                // "Update": Cafe Bazaar builds try the Bazaar app first, then the https download URL.
                UpdateManager updateManager = (UpdateManager) target;
                LauncherActivity activity = updateManager.activity;
                // setPackage limits the intent to the Bazaar app. When it is absent, startActivity
                // throws ActivityNotFoundException, a RuntimeException.
                if ("cafe_bazaar".equals(updateManager.channel)) {
                    Intent bazaar = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("bazaar://details?id=" + activity.getPackageName()))
                            .setPackage("com.farsitel.bazaar");
                    try { activity.startActivity(bazaar); return; } catch (RuntimeException ignored) { /* Bazaar missing -> fall through to the download URL */ }
                }
                UpdateInfo info = (UpdateInfo) payload;
                String url = info.downloadUrl;
                // Only https download links are opened; anything else silently does nothing.
                if (url == null || !url.startsWith("https://")) return;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (RuntimeException ignored) {
                    // no browser — nothing to do
                }
                return;
            }
            case 1: {
                // Remember the latest version the user dismissed.
                UpdateManager updateManager = (UpdateManager) target;
                // Payload must be the UpdateInfo shown. apply() writes in the background, but
                // later reads in this process see the value.
                updateManager.activity.getSharedPreferences("zenlenix_update_gate", Context.MODE_PRIVATE)
                        .edit().putInt("dismissed_latest_version_code", ((UpdateInfo) payload).versionCode).apply();
                return;
            }
        }
    }
}
