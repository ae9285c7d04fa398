/*
 * A runnable scenario rather than an assertion test: it opens MainActivity, then replays page
 * events from the "page" system property through the NativeBridge. It prints what the app does:
 * the loaded URL, each new or replaced notification, and each released sound with how long it
 * lived. Events are separated by ";": "stop" calls onStop, "text" calls onMessage(text), and
 * "kind:text" calls onMessage(text, kind). After each event it delivers service intents and lets 2
 * s of fake time pass, then waits 8 s more so trailing sounds can finish.
 */
package app.hai66.hailiao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The start (see README): plays the phone's and the page's parts. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Last Notification object seen per id; a notification prints only when its object differs
     * from this one.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * Insertion order keeps reports in creation order; the value is the uptime at which the player
     * was created.
     */
    private final Map<ShadowMediaPlayer, Long> sounds = new LinkedHashMap<>();
    private KeepAliveService service;
    /**
     * Pre-incremented for each delivered intent, so the service sees start ids 1, 2, 3 and so on.
     */
    private int startId;
    private int soundCount;

    @Test
    public void run() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.put(shadow, SystemClock.uptimeMillis()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        NativeBridge bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        deliver();
        for (String event : System.getProperty("page", "").split(";")) {
            if (event.isEmpty()) {
                continue;
            }
            System.out.println("page: " + event);
            // Examples: "hello" has colon -1, so substring(0) gives the whole event as text;
            // "call:" gives kind "call" with empty text, which becomes null below. "stop" is
            // matched before the colon test.
            int colon = event.indexOf(':');
            String text = event.substring(colon + 1);
            text = text.isEmpty() ? null : text;
            if (event.equals("stop")) {
                bridge.onStop();
            } else if (colon < 0) {
                bridge.onMessage(text);
            } else {
                bridge.onMessage(text, event.substring(0, colon));
            }
            deliver();
            idle(2000);
        }
        idle(8000);
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(KeepAliveService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            Notification before = shown.put(posted.getId(), notification);
            // Compared by identity: a new id always prints, and a replaced object prints for any
            // id except ONGOING_ID. The ongoing notification is therefore printed only the first
            // time it appears.
            if (notification != before && (before == null || posted.getId() != KeepAliveService.ONGOING_ID)) {
                System.out.println("notification " + posted.getId() + ": "
                        + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        reportSounds();
    }

    private void idle(long millis) {
        // Steps in 100 ms slices so releases are noticed at most one slice late; a length that is
        // not a multiple of 100 overshoots, so idle(150) advances 200 ms.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            reportSounds();
        }
    }

    private void reportSounds() {
        sounds.entrySet().removeIf(sound -> {
            if (sound.getKey().getState() != ShadowMediaPlayer.State.END) {
                return false;
            }
            // Lifetime is measured at report time, so it is accurate only to the 100 ms step;
            // removing the entry makes each sound report exactly once.
            long played = SystemClock.uptimeMillis() - sound.getValue();
            System.out.println("sound " + ++soundCount + ": played " + played / 1000.0 + " s, then released");
            return true;
        });
    }
}
