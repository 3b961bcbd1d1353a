/*
 * Keeps the process running as a foreground service with an ongoing low-importance notification
 * and a partial CPU wake lock. Callers use the static start and stop helpers. Each start command
 * promotes the service again and re-acquires the same lock with a thirty-minute timeout. onDestroy
 * releases the lock if it is still held. Tapping the notification brings MainActivity to the
 * front.
 */
package com.renmetro.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that keeps the process alive in the background.
 * The CPU wake lock it holds is time-bounded.
 */
public class GameKeepAliveService extends Service {
    private static final String CHANNEL_ID = "mobile2009_background";
    private static final int NOTIFICATION_ID = 2009;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the lock then lapses unless another start command re-acquires
     * it.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 30L * 60L * 1000L;
    private PowerManager.WakeLock mWakeLock;

    static void start(Context context) {
        try {
            Intent intent = new Intent(context, GameKeepAliveService.class);
            // From API 26 a service started from the background must go through
            // startForegroundService. Any failure is swallowed, so callers never see an exception.
            if (Build.VERSION.SDK_INT >= 26)
                context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Throwable ignored) {}
    }

    static void stop(Context context) {
        try {
            context.stopService(new Intent(context, GameKeepAliveService.class));
        } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If promotion fails, the service stops itself rather than run without its notification.
        try { startForeground(NOTIFICATION_ID, buildNotification()); }
        catch (Throwable ignored) { stopSelf(); return START_NOT_STICKY; }
        if (mWakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null) {
                mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "mobile2009:background");
                // Not reference-counted, so later acquire calls only renew the timeout, and one
                // release frees the lock.
                mWakeLock.setReferenceCounted(false);
            }
        }
        if (mWakeLock != null) {
            try { mWakeLock.acquire(WAKE_LOCK_TIMEOUT_MS); }
            catch (Throwable ignored) {}
        }
        // If the process is killed, the system does not recreate the service; only a new start
        // call does.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(
            NOTIFICATION_SERVICE);
        // The channel is created once; later builds reuse it.
        if (Build.VERSION.SDK_INT >= 26 && manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Mobile2009", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false); manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        // The app's own icon is the small icon; setOngoing keeps the notification from being
        // swiped away.
        return builder.setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("Mobile2009").setContentText("Oyun arka planda çalışıyor")
            .setContentIntent(pending).setOngoing(true).build();
    }

    @Override public void onDestroy() {
        if (mWakeLock != null) {
            try { if (mWakeLock.isHeld()) mWakeLock.release(); }
            catch (Throwable ignored) {}
            mWakeLock = null;
        }
        super.onDestroy();
    }
}
