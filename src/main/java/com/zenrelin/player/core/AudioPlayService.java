/*
 * Keeps a foreground service alive with one ongoing notification while video plays in the
 * background. The static start(), update() and stop() helpers send intents to the service.
 * onStartCommand stores the title, subtitle and playing flag, then calls startForeground with a
 * rebuilt notification. The notification's buttons send TOGGLE, NEXT and STOP intents back into
 * onStartCommand, which forwards them to the static Host. Until setHost is called, TOGGLE and NEXT
 * do nothing, while STOP still stops the service. The static running flag tells whether the
 * service has shown its notification and has not yet been destroyed.
 */
package com.zenrelin.player.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenrelin.player.ui.PlayerActivity;

/**
 * 后台听视频前台服务：承接一条常驻前台通知，点通知回到 PlayerActivity。
 *
 * <p>通知按钮通过宿主注册的 {@link Host} 句柄执行播放/暂停、下一集和停止。
 */
public class AudioPlayService extends Service {

    /** 宿主回调句柄，让通知按钮能驱动视频播放。 */
    public interface Host {
        void onPlayPause();
        void onNext();
        void onPrev();
        void onStopPlayback();
    }

    /**
     * Each action is both a command from the static helpers and the payload of a notification
     * button; all of them arrive in onStartCommand.
     */
    public static final String ACTION_START = "com.zenrelin.player.AUDIO_START";
    public static final String ACTION_UPDATE = "com.zenrelin.player.AUDIO_UPDATE";
    public static final String ACTION_TOGGLE = "com.zenrelin.player.AUDIO_TOGGLE"; // 播放/暂停
    public static final String ACTION_NEXT = "com.zenrelin.player.AUDIO_NEXT";
    public static final String ACTION_PREV = "com.zenrelin.player.AUDIO_PREV";
    public static final String ACTION_STOP = "com.zenrelin.player.AUDIO_STOP";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUB = "sub";
    public static final String EXTRA_PLAYING = "playing";

    private static final String CHANNEL = "xptv_audio";
    private static final int NOTIFY_ID = 39425;

    /**
     * Set only after startForeground in onStartCommand and cleared in onDestroy.
     */
    private static boolean running;
    private static Host host;

    public static void setHost(Host h) { host = h; }

    public static boolean isRunning() { return running; }

    /** 启动/升级为前台服务并显示通知。 */
    public static void start(Context ctx, String title, String sub, boolean playing) {
        try {
            Intent i = new Intent(ctx, AudioPlayService.class);
            i.setAction(ACTION_START);
            i.putExtra(EXTRA_TITLE, title);
            i.putExtra(EXTRA_SUB, sub);
            i.putExtra(EXTRA_PLAYING, playing);
            // On Android O and later, startForegroundService obliges the service to call
            // startForeground soon after, which onStartCommand does for ACTION_START; any failure
            // to start is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable ignore) {}
    }

    /** 更新通知（标题/子标题/播放状态）。 */
    public static void update(Context ctx, String title, String sub, boolean playing) {
        try {
            Intent i = new Intent(ctx, AudioPlayService.class);
            i.setAction(ACTION_UPDATE);
            i.putExtra(EXTRA_TITLE, title);
            i.putExtra(EXTRA_SUB, sub);
            i.putExtra(EXTRA_PLAYING, playing);
            // Handled the same way as ACTION_START, so the notification is rebuilt under the same
            // id and replaced in place.
            ctx.startService(i);
        } catch (Throwable ignore) {}
    }

    public static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, AudioPlayService.class)); } catch (Throwable ignore) {}
    }

    private String title = "正在播放", sub = "";
    private boolean playing = true;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; returning early keeps the fields from the last
        // start or update.
        if (intent == null || intent.getAction() == null) return START_STICKY;
        String a = intent.getAction();
        if (ACTION_START.equals(a) || ACTION_UPDATE.equals(a)) {
            // Missing extras keep the previous title, subtitle and playing flag, so an update can
            // change just one of them.
            if (intent.getStringExtra(EXTRA_TITLE) != null) title = intent.getStringExtra(EXTRA_TITLE);
            if (intent.getStringExtra(EXTRA_SUB) != null) sub = intent.getStringExtra(EXTRA_SUB);
            playing = intent.getBooleanExtra(EXTRA_PLAYING, playing);
            startForeground(NOTIFY_ID, build());
            running = true;
        } else if (ACTION_TOGGLE.equals(a)) {
            if (host != null) host.onPlayPause();
        } else if (ACTION_NEXT.equals(a)) {
            if (host != null) host.onNext();
        } else if (ACTION_PREV.equals(a)) {
            if (host != null) host.onPrev();
        } else if (ACTION_STOP.equals(a)) {
            if (host != null) host.onStopPlayback();
            // START_NOT_STICKY keeps the system from recreating the service after an explicit
            // stop.
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private Notification build() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once, with low importance so notification updates make
            // no sound.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "听视频", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        // 点通知回到播放器
        Intent open = new Intent(this, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; each button also
        // gets its own request code and action, so the three service intents stay separate.
        int iflag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pOpen = PendingIntent.getActivity(this, 0, open, iflag);
        PendingIntent pToggle = PendingIntent.getService(this, 1,
                new Intent(this, AudioPlayService.class).setAction(ACTION_TOGGLE), iflag);
        PendingIntent pNext = PendingIntent.getService(this, 2,
                new Intent(this, AudioPlayService.class).setAction(ACTION_NEXT), iflag);
        PendingIntent pStop = PendingIntent.getService(this, 3,
                new Intent(this, AudioPlayService.class).setAction(ACTION_STOP), iflag);
        // The toggle button's label follows the playing field, showing the pause text while
        // playing and the play text while paused.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(sub)
                .setContentIntent(pOpen)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_play, playing ? "暂停" : "播放", pToggle)
                .addAction(android.R.drawable.ic_media_next, "下一集", pNext)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", pStop)
                .build();
    }

    @Override
    public void onDestroy() {
        running = false;
        // Passing true removes the notification along with the foreground state.
        try { stopForeground(true); } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
