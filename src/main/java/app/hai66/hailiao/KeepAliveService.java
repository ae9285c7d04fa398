/*
 * Runs a foreground service that keeps the process awake with a partial wake lock and a
 * low-importance ongoing notification, and turns message requests into a high-importance
 * notification plus a bundled sound. Callers use the static helpers, and each of them sends an
 * intent through startForegroundService. onStartCommand first re-posts the ongoing notification,
 * then either stops playback when the stop extra is set or shows a message when a text extra is
 * present. At most one MediaPlayer exists at a time, because every new sound and every stop goes
 * through stopPlayer, which zeroes the play counter and releases the player.
 */
package app.hai66.hailiao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class KeepAliveService extends Service {
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_STOP = "stop";
    private static final String CHANNEL_ALIVE = "hailiao_alive";
    private static final String CHANNEL_MESSAGE = "hailiao_message_apple";
    public static final int ONGOING_ID = 1;
    public static final int MESSAGE_ID = 2;
    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    /**
     * Number of plays the current sound still owes: the completion listener decrements it and
     * replays while it stays above zero, and stopPlayer resets it to 0.
     */
    private int playsLeft;

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, KeepAliveService.class));
    }

    public static void notifyMessage(Context context, String text, String kind) {
        Intent intent = new Intent(context, KeepAliveService.class);
        // Null text becomes a default label and a null kind becomes "msg", so the text extra is
        // always present and onStartCommand routes the intent to showMessage.
        intent.putExtra(EXTRA_TEXT, text == null ? "新消息" : text);
        intent.putExtra(EXTRA_KIND, kind == null ? "msg" : kind);
        context.startForegroundService(intent);
    }

    public static void stopAlert(Context context) {
        Intent intent = new Intent(context, KeepAliveService.class);
        // This intent carries no text extra, so it only silences the sound and leaves any posted
        // message notification in place.
        intent.putExtra(EXTRA_STOP, true);
        context.startForegroundService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hailiao:keepalive");
            // Because it is not reference-counted, the single release in onDestroy frees it. It is
            // acquired once per service instance with no timeout.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command because every helper starts the service with
        // startForegroundService. Re-posting under the same id only updates the ongoing
        // notification.
        startAsForeground();
        // Stop takes precedence, so an intent carrying both extras only stops playback.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP, false)) {
            stopPlayer();
        } else if (intent != null && intent.hasExtra(EXTRA_TEXT)) {
            showMessage(intent.getStringExtra(EXTRA_TEXT), intent.getStringExtra(EXTRA_KIND));
        }
        // START_STICKY lets the system recreate the service after it is killed. The redelivered
        // intent is then null, and both branches skip it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    private void startAsForeground() {
        // Android 14 and later get an explicit foreground service type here, and older versions
        // use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    ONGOING_ID,
                    ongoing(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            );
        } else {
            startForeground(ONGOING_ID, ongoing());
        }
    }

    private Notification ongoing() {
        // Request code 0 keeps this PendingIntent distinct from the one in showMessage, which uses
        // code 1 for the same MainActivity intent.
        PendingIntent open = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return builder(CHANNEL_ALIVE)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.alive_title))
                .setContentText(getString(R.string.alive_text))
                .setOngoing(true)
                .setContentIntent(open)
                .build();
    }

    private void showMessage(String text, String kind) {
        // Only the exact kind "call" selects the ringtone, and any other value is treated as an
        // ordinary message.
        boolean isCall = "call".equals(kind);
        PendingIntent open = PendingIntent.getActivity(
                this,
                1,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The notification itself is silent, like its channel, so the only audible alert comes
        // from playAppleSound.
        Notification.Builder builder = builder(CHANNEL_MESSAGE)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("嗨聊")
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(open)
                .setSound(null);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // The fixed id means each new message replaces the previous message notification
            // instead of stacking.
            manager.notify(MESSAGE_ID, builder.build());
        }
        playAppleSound(isCall);
    }

    private void playAppleSound(boolean call) {
        // Interrupts any sound still playing. This call also zeroes playsLeft, so the counter has
        // to be set after it.
        stopPlayer();
        int rawId = call ? R.raw.hailiao_call : R.raw.hailiao;
        playsLeft = call ? 5 : 1; // 来电铃声重复五次，普通消息一次
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(call ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE : AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            AssetFileDescriptor descriptor = getResources().openRawResourceFd(rawId);
            player.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength()
            );
            descriptor.close();
            // The prepare is synchronous. Any failure in this block releases the player and
            // returns without sound, while the notification stays posted.
            player.prepare();
        } catch (Exception e) {
            stopPlayer();
            return;
        }
        // For a call, playsLeft starts at 5. Completions bring it to 4, 3, 2 and 1 with a replay
        // each time, and it stops at 0, so the ringtone plays five times in all.
        player.setOnCompletionListener(mediaPlayer -> {
            playsLeft--;
            if (playsLeft > 0) {
                try {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    return;
                } catch (Exception ignored) {
                    // fall through to stopPlayer
                }
            }
            stopPlayer();
        });
        try {
            player.start();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    /**
     * With no player this only zeroes the counter. The completion listener is cleared first, and
     * player is set to null even when stop or release throws.
     */
    private void stopPlayer() {
        playsLeft = 0;
        if (player == null) return;
        try {
            player.setOnCompletionListener(null);
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        } catch (Exception ignored) {
        }
        player = null;
    }

    private Notification.Builder builder(String channelId) {
        return new Notification.Builder(this, channelId);
    }

    private void createChannels() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // The low-importance channel backs the ongoing notification. The high-importance message
        // channel is made silent so that the bundled sounds are the only audio.
        NotificationChannel alive = new NotificationChannel(
                CHANNEL_ALIVE,
                "接收消息",
                NotificationManager.IMPORTANCE_LOW
        );
        alive.setDescription("保留嗨聊在后台接收消息");
        NotificationChannel message = new NotificationChannel(
                CHANNEL_MESSAGE,
                "新消息",
                NotificationManager.IMPORTANCE_HIGH
        );
        message.setDescription("熄屏或切到后台时的新消息");
        message.setSound(null, null);
        manager.createNotificationChannel(alive);
        manager.createNotificationChannel(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }
}
