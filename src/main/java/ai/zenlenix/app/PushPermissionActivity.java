/*
 * Takes a pairing code from the launching intent, stores it as pending, and makes sure Android's
 * notification permission is granted before push registration starts. handlePairingIntent is the
 * entry point from both onCreate and onNewIntent. On Android 13 and later without the permission,
 * it shows one of two dialogs and returns; later outcomes arrive through the permission callback,
 * the activity result or onResume. Every successful route ends in startRegistration, which uses
 * the code once and finishes the activity. The pendingPairingCode field is the shared state:
 * non-null means a flow is still in progress.
 */
package ai.zenlenix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import ai.zenlenix.support.PermissionDialogCancelListener;
import ai.zenlenix.support.PermissionDialogClickListener;
import app.bridge.NativePushRegistry;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * کد جفت‌سازی را از اینتنت می‌گیرد و پیش از ثبت اعلان‌ها، اجازهٔ اعلان اندروید را درخواست می‌کند.
 */
public final class PushPermissionActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Code taken from the current intent. startRegistration, finishPairing and a denied permission
     * reset it to null, so callbacks that arrive later find null and do nothing.
     */
    public String pendingPairingCode;

    /**
     * Abandons the flow: asks NativePushRegistry to clear the stored code (only when one is held),
     * drops the field and closes the activity. The settings-result path below uses it when the
     * permission is still off.
     */
    public final void finishPairing() {
        if (this.pendingPairingCode != null) NativePushRegistry.clearPendingPairingCode(this, this.pendingPairingCode);
        this.pendingPairingCode = null;
        finish();
    }

    public final void handlePairingIntent(final Intent intent) {
        this.pendingPairingCode = intent == null ? null : intent.getStringExtra("pairing_code");
        if (!NativePushRegistry.isValidCodeFormat(this.pendingPairingCode)) {
            Toast.makeText(this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Saving happens before the permission branch, so the code is recorded whether or not a
        // dialog is shown.
        NativePushRegistry.savePendingPairingCode(this, this.pendingPairingCode);
        // Below Android 13 (TIRAMISU) notifications need no runtime grant, so those devices, like
        // devices that already have the grant, go straight to startRegistration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Read from the same preference file that PushSupport uses; the value is false when it
            // was never written.
            final boolean permissionAsked = getApplicationContext()
                    .getSharedPreferences("zenlenix_native_push", Context.MODE_PRIVATE)
                    .getBoolean("notification_permission_asked", false);
            // اگر دیالوگ سیستمی قبلاً نشان داده شده و توضیح بیشتری مجاز نیست، فقط تنظیمات می‌ماند
            if (!permissionAsked
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                // Explanatory dialog: listener variants 0 and 1 serve the two buttons, and cancel
                // variant 0 serves back or outside-touch dismissal. The int only selects behaviour
                // inside those listeners.
                new AlertDialog.Builder(this)
                        .setTitle("\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0646\u0642\u0637\u0647")
                        .setMessage("\u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u062e\u0628\u0631\u0647\u0627\u06cc \u0645\u0647\u0645 \u062e\u0627\u0631\u062c \u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647\u060c \u0627\u062c\u0627\u0632\u0647\u0654 \u0627\u0639\u0644\u0627\u0646 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.")
                        .setPositiveButton("\u0641\u0639\u0627\u0644\u200c\u06a9\u0631\u062f\u0646", new PermissionDialogClickListener(this, 0))
                        .setNegativeButton("\u0641\u0639\u0644\u0627\u064b \u0646\u0647", new PermissionDialogClickListener(this, 1))
                        .setOnCancelListener(new PermissionDialogCancelListener(this, 0))
                        .show();
                // Returns without finishing so the dialog stays on screen; the flow continues only
                // from its listeners.
                return;
            }

            // Settings dialog, which uses listener variants 2 and 3 and cancel variant 1 instead.
            new AlertDialog.Builder(this)
                    .setTitle("\u0627\u062c\u0627\u0632\u0647\u0654 \u0627\u0639\u0644\u0627\u0646 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a")
                    .setMessage("\u0628\u0631\u0627\u06cc \u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc\u060c \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0646\u0642\u0637\u0647 \u0631\u0627 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0631\u0648\u0634\u0646 \u06a9\u0646\u06cc\u062f.")
                    .setPositiveButton("\u0628\u0627\u0632\u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a", new PermissionDialogClickListener(this, 2))
                    .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", new PermissionDialogClickListener(this, 3))
                    .setOnCancelListener(new PermissionDialogCancelListener(this, 1))
                    .show();
        } else {
            startRegistration();
        }
    }

    /**
     * Uses the pending code at most once: the null guard turns repeat calls from onResume,
     * onActivityResult or the permission callback into no-ops after the first. tryRegister's
     * result picks a short toast on true and a long one on false; in both cases the field is
     * cleared and the activity closes.
     */
    public final void startRegistration() {
        if (this.pendingPairingCode == null) return;
        boolean started = NativePushRegistry.tryRegister(this);
        Toast.makeText(
                this,
                started ? "\u062f\u0631 \u062d\u0627\u0644 \u062a\u06a9\u0645\u06cc\u0644 \u0627\u062a\u0635\u0627\u0644 \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u2026" : "\u0633\u0631\u0648\u06cc\u0633 \u0627\u0639\u0644\u0627\u0646 \u06af\u0648\u06af\u0644 \u06cc\u0627 \u0647\u0648\u0627\u0648\u06cc \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.",
                started ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG
        ).show();
        this.pendingPairingCode = null;
        finish();
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 4103 is handled, and only while a code is pending, so a duplicate result
        // after registration is ignored.
        if (requestCode != 4103 || this.pendingPairingCode == null) return;
        // Coming back from settings still without permission abandons the pairing through
        // finishPairing, which also clears the stored code, unlike the denial path in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "\u0627\u062c\u0627\u0632\u0647\u0654 \u0627\u0639\u0644\u0627\u0646 \u0647\u0645\u0686\u0646\u0627\u0646 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a.", Toast.LENGTH_LONG).show();
            finishPairing();
            return;
        }
        startRegistration();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On creation the launching intent drives the flow; later launches into the same instance
        // arrive through onNewIntent.
        handlePairingIntent(getIntent());
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch, and the new code replaces any
        // pending one.
        setIntent(intent);
        handlePairingIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 4102 is handled here.
        if (requestCode != 4102) return;

        // An empty result array, as when the request is interrupted, counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Denial drops the field and finishes but does not call finishPairing, so
        // NativePushRegistry is not asked to clear the stored code on this path.
        if (!granted) {
            Toast.makeText(this, "\u0627\u0639\u0644\u0627\u0646 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0641\u0639\u0627\u0644 \u0646\u0634\u062f.", Toast.LENGTH_LONG).show();
            this.pendingPairingCode = null;
            finish();
            return;
        }

        startRegistration();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // اگر کاربر از صفحه تنظیمات دستگاه برگشت و مجوز را روشن کرد،
        // ثبت اعلان‌ها بلافاصله انجام می‌شود
        if (this.pendingPairingCode != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // Runs on every resume, including the first one after onCreate. If registration
            // already ran there, the field is null and this call is skipped.
            startRegistration();
        }
    }
}
