package ai.zenlenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Local runner, not a test (surefire does not pick it up by default): starts the backend stand-in
 * on 127.0.0.1:18765, then the app as Android would — the Application, then LauncherActivity from
 * its launcher intent (with -Dapp.url as intent data), or PushPermissionActivity with
 * -Dapp.pairingCode — runs it to resumed and prints what it shows. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started outside the try, so if startup fails there is no backend to stop.
        StandInBackend backend = StandInBackend.start(18765);
        try {
            // Empty defaults mean an unset property picks the plain launcher path.
            String url = System.getProperty("app.url", "");
            String pairingCode = System.getProperty("app.pairingCode", "");
            Activity activity;
            // A pairing code takes precedence, and app.url is then ignored.
            if (!pairingCode.isEmpty()) {
                backend.registerPairingCode(pairingCode);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushPermissionActivity.class)
                        .putExtra("pairing_code", pairingCode);
                // setup() drives the activity through create, start and resume.
                activity = Robolectric.buildActivity(PushPermissionActivity.class, intent).setup().get();
            } else {
                Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("ai.zenlenix.app");
                if (!url.isEmpty()) {
                    // Turns the launch intent into ACTION_VIEW with the URL as data, keeping its
                    // target component.
                    intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
                }
                activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
            }
            // Runs tasks posted to the main looper during startup, so dialogs and toasts they
            // create appear in the output.
            shadowOf(Looper.getMainLooper()).idle();
            // "(finishing)" means the activity called finish during startup. Any other activity is
            // labelled resumed without a further check.
            StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                    + (activity.isFinishing() ? " (finishing)" : " (resumed)") + "\n");
            // webView may still be null, so the URL line is then left out.
            if (activity instanceof LauncherActivity && ((LauncherActivity) activity).webView != null) {
                out.append("WebView loads: ").append(shadowOf(((LauncherActivity) activity).webView).getLastLoadedUrl()).append('\n');
            }
            out.append("Views:\n");
            describe(activity.getWindow().getDecorView(), "  ", out);
            // Lists every toast shown since start, including ones no longer on screen.
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                out.append("Toast: ").append(textOf(toast)).append('\n');
            }
            // The shown-dialogs list also holds dismissed dialogs, so only AlertDialogs still
            // showing are printed.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    out.append("Dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" — ")
                            .append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
                    describe(dialog.getWindow().getDecorView(), "  ", out);
                }
            }
            System.out.println(out);
        } finally {
            backend.stop();
        }
    }

    private static String textOf(Toast toast) {
        // The toast text is read from the shadow's private "text" field by reflection, and a null
        // becomes "".
        String text = ReflectionHelpers.getField(shadowOf(toast), "text");
        return text == null ? "" : text;
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The id prints as its resource entry name, for example " #webview".
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        boolean leaf = !(view instanceof ViewGroup);
        // A ViewGroup without an id is not printed, and its children keep its indent. A printed
        // view indents its children two more spaces.
        if (leaf || !id.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(id);
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), leaf || !id.isEmpty() ? indent + "  " : indent, out);
            }
        }
    }
}
