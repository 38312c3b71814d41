package ai.zenlenix.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The launcher layout's WebView; LauncherActivity turns zooming off in its settings.
 */
public class NoZoomWebView extends WebView {
    public NoZoomWebView(Context context) {
        super(context);
    }

    public NoZoomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
