/*
 * Exposes methods to WebView JavaScript that forward page events to KeepAliveService through the
 * application context. Every onMessage overload posts a notification with its text and kind. The
 * extra string and the numeric sender id are accepted but ignored, and onStop silences the alert
 * sound.
 */
package app.hai66.hailiao;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class NativeBridge {
    private final Context context;

    public NativeBridge(Context context) {
        // Keeps the application context rather than the context passed in, which may be an
        // Activity.
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public void onMessage(String text) {
        // The one-argument form always uses kind "msg".
        KeepAliveService.notifyMessage(context, text, "msg");
    }

    @JavascriptInterface
    public void onMessage(String text, String kind) {
        KeepAliveService.notifyMessage(context, text, kind);
    }

    @JavascriptInterface
    public void onMessage(String text, String kind, String extra) {
        KeepAliveService.notifyMessage(context, text, kind);
    }

    @JavascriptInterface
    public void onMessage(String text, String kind, double senderId) {
        KeepAliveService.notifyMessage(context, text, kind);
    }

    @JavascriptInterface
    public void onStop() {
        KeepAliveService.stopAlert(context);
    }
}
