/*
 * Robolectric tests that open MainActivity, take its WebView and call the NativeBridge the way
 * page scripts would. The service intents that the activity and bridge start are routed by hand
 * into a single KeepAliveService. The tests cover WebView setup and URL routing, the foreground
 * notification and wake lock, and the message notification. They also time how long each sound's
 * MediaPlayer lives before release. Every media source reports a 1000 ms length, so player
 * lifetimes can be checked by advancing the main looper's fake clock.
 */
package app.hai66.hailiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HailiaoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Built lazily from the first started-service intent, so every later intent reaches the same
     * instance, as the system would reuse a running service.
     */
    private ServiceController<KeepAliveService> service;
    /**
     * Shadow of the most recently created MediaPlayer; each new player overwrites it, so checks
     * see only the latest sound.
     */
    private ShadowMediaPlayer sound;
    private WebView webView;

    @Before
    public void openApp() {
        // MediaInfo(duration 1000 ms, preparation delay 0), so every sound can prepare immediately
        // and lasts exactly one second of fake time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Android's part: the app's intents go to one service
    private NativeBridge deliver() {
        Intent intent;
        // Drains the queue of started services and hands each intent to onStartCommand directly.
        // The bridge is returned so calls can chain as deliver().onMessage(...); that call queues
        // new intents, so each test follows it with a bare deliver().
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(KeepAliveService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, 1);
        }
        return (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    /**
     * Advances fake time and runs due main-looper tasks, then reports whether the latest player
     * has reached END (released). Calls accumulate: releasedAfter(999) followed by
     * releasedAfter(1) checks the state at 999 ms and then at 1000 ms in total.
     */
    private boolean releasedAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return sound.getState() == ShadowMediaPlayer.State.END;
    }

    @Test
    public void openingLoadsTheSiteWithTheBridgeAndStartsTheService() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://hai66.app/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") instanceof NativeBridge);
        // Only the off-site URL is intercepted, and that produces the ACTION_VIEW activity checked
        // next; peek leaves the service intent queued.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://hai66.app/chat"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceStaysInTheForegroundHoldingAWakeLock() {
        deliver();
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(KeepAliveService.ONGOING_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.alive_title), ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.alive_text), ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel(ongoing.getChannelId()).getImportance());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Destroying the service is expected to release the wake lock it acquired on create.
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void messageIsNotifiedAndSoundsOnce() {
        deliver().onMessage("晚上好");
        deliver();
        Notification message = shadowOf(notifications).getNotification(KeepAliveService.MESSAGE_ID);
        assertEquals("嗨聊", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("晚上好", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(message.getChannelId()).getImportance());
        // One 1000 ms play: the player is still alive at 999 ms and released at exactly 1000 ms.
        assertFalse(releasedAfter(999));
        assertTrue(releasedAfter(1));

        // A null text is expected to fall back to a default notification text, checked below.
        deliver().onMessage(null);
        deliver();
        message = shadowOf(notifications).getNotification(KeepAliveService.MESSAGE_ID);
        assertEquals("新消息", message.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void callRingsFiveTimes() {
        deliver().onMessage("张三来电", "call");
        deliver();
        // A call is expected to play the 1000 ms sound five times, so the player is alive at 4999
        // ms and released at 5000 ms.
        assertFalse(releasedAfter(4999));
        assertTrue(releasedAfter(1));
    }

    @Test
    public void stopEndsARingingCallAtOnce() {
        deliver().onMessage("张三来电", "call");
        deliver();
        // At 1500 ms the call is mid-ring; onStop plus delivery must release the player without
        // any further time passing.
        assertFalse(releasedAfter(1500));
        deliver().onStop();
        deliver();
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
    }
}
