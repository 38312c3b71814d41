/*
 * Handles the update dialog buttons. Action 0 tries to open the update, and any other action
 * stores the offered version code under dismissed_latest_version_code in the zenlenix_update_gate
 * preferences.
 */
package ai.zenlenix.support;

import app.bridge.UpdateManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final int actionType;
    public final UpdateManager checker;
    public final UpdateInfo info;

    public UpdateDialogClickListener(final UpdateManager checker, final UpdateInfo info, final int actionType) {
        this.actionType = actionType;
        this.checker = checker;
        this.info = info;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (actionType) {
            case 0: {
                final UpdateManager gate = checker;
                // For the cafe_bazaar channel the store app is tried first. If launching it throws
                // a RuntimeException, such as ActivityNotFoundException when the app is absent,
                // control falls through to the web URL.
                if ("cafe_bazaar".equals(gate.channel)) try {
                    final Intent bazaarIntent = new Intent("android.intent.action.VIEW", Uri.parse("bazaar://details?id=" + gate.activity.getPackageName())).setPackage("com.farsitel.bazaar");
                    gate.activity.startActivity(bazaarIntent);
                    return;
                }
                catch (final RuntimeException ignored) {}
                String url = info.url;
                if (url != null && url.startsWith("https://")) try {
                    final Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url)).addCategory("android.intent.category.BROWSABLE");
                    gate.activity.startActivity(browserIntent);
                }
                catch (final RuntimeException ignored) {}
                return;
            }
            default: {
                checker.activity.getSharedPreferences("zenlenix_update_gate", 0).edit()
                        .putInt("dismissed_latest_version_code", info.latestVersionCode)
                        .apply();
            }
        }
    }
}
