/*
 * Runs a foreground service that shows offline-cache download progress in one notification. Each
 * start puts the service in the foreground with a placeholder notification and restarts a
 * main-thread tick. Every second the tick reads the store list, adds up progress for running
 * items, counts queued ones and reposts the notification under the same id. When nothing is
 * running or queued, the tick stops the service, and onDestroy drops any pending tick. The static
 * helpers start or stop the service from any context and swallow any failure.
 */
package com.zenrelin.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenrelin.player.core.OfflineStore;
import com.zenrelin.player.ui.OfflineActivity;

/** 离线缓存前台服务：在通知栏展示下载进度 */
public class OfflineService extends Service {

    /**
     * The channel id used both here and in build; on API 26+ a notification only shows if its
     * channel was created first, which onCreate does.
     */
    private static final String CHANNEL = "xptv_offline";
    /**
     * Shared by startForeground and every notify, so each update replaces the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFY_ID = 2101;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A self-rescheduling poll: it posts itself again one second later only while
     * updateNotification reports remaining work.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!updateNotification()) {
                stopSelf();          // 没有下载中 / 排队的任务了，服务自行收尾
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * On API 26+ this starts a foreground service, which must call startForeground soon;
     * onStartCommand does that at once. Any exception is swallowed, so callers never fail here.
     */
    public static void startIfNeeded(Context ctx) {
        try {
            ContextCompat.startForegroundService(ctx, new Intent(ctx, OfflineService.class));
        } catch (Throwable ignore) {}
    }

    public static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, OfflineService.class)); } catch (Throwable ignore) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posted before the store is read so startForeground is satisfied immediately; a total of
        // 0 gives an indeterminate bar.
        Notification n = build("准备缓存…", 0, 0);
        // The overload with a service type exists from API 29; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFY_ID, n);
        }
        // Removing first keeps a single tick chain when the service is started repeatedly;
        // otherwise each start would add another once-a-second loop.
        handler.removeCallbacks(tick);
        handler.post(tick);
        // Asks the system to recreate the service after it is killed; a restart passes through
        // here again and re-polls the store.
        return START_STICKY;
    }

    /** @return 是否还有下载中 / 排队任务，没有则停服 */
    private boolean updateNotification() {
        // Progress is summed over all running items: items at 3/10 and 5/20 give 8/30. Each
        // running item adds at least 1 to total, so an item with total 0 still yields a
        // determinate 0/1 bar.
        int active = 0, queued = 0, done = 0, total = 0;
        String doingName = "";
        for (OfflineStore.Item it : OfflineStore.list(this)) {
            // status：1 = 下载中，0 = 排队
            if (it.status == OfflineStore.STATUS_RUNNING) {
                active++;
                // Only the first running item in list order names the text.
                if (doingName.isEmpty()) {
                    doingName = it.vodName + (it.episode.isEmpty() ? "" : " · " + it.episode);
                }
                done += it.done;
                total += Math.max(1, it.total);
            } else if (it.status == OfflineStore.STATUS_QUEUED) {
                queued++;
            }
        }
        // Returning false makes the tick call stopSelf.
        if (active == 0 && queued == 0) return false;

        // For example, a running item "A · 第3集" with 2 queued gives "A · 第3集（另有 2 个排队）". With only
        // queued items, the text falls back to "正在缓存" and total stays 0, so the bar is
        // indeterminate.
        Notification n = build(
                (doingName.isEmpty() ? "正在缓存" : doingName)
                        + (queued > 0 ? "（另有 " + queued + " 个排队）" : ""),
                done, total);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFY_ID, n);
        return true;
    }

    private Notification build(String text, int done, int total) {
        // CLEAR_TOP brings an existing offline screen to the top instead of stacking a new one.
        Intent open = new Intent(this, OfflineActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists from API 23. Request code 0 with the same intent means every build
        // reuses and updates one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("XPTV 离线缓存")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // done is clamped so the bar never overfills; the subtext reads, for example, "8 / 30 段".
        if (total > 0) {
            b.setProgress(total, Math.min(done, total), false);
            b.setSubText(done + " / " + total + " 段");
        } else {
            b.setProgress(0, 0, true);
        }
        return b.build();
    }

    private void createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "离线缓存",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("闲时缓存下载进度");
        nm.createNotificationChannel(ch);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending callback, so no tick runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The service is started only; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
