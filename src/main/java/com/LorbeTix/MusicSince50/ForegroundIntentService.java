/*
 * Base for queued services that must show a notification as soon as they are created; its
 * broadcast helper adds the default category before sending locally.
 */
package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/** An IntentService started with startForegroundService: it goes into the foreground at once. */
abstract class ForegroundIntentService extends IntentService
{
    private static final String CHANNEL_ID = "audio_cache";

    ForegroundIntentService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Notification channels exist only from Android 8, and creating one whose id already
        // exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Going to the foreground in onCreate, before any request is handled, meets the deadline
        // that startForegroundService sets.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(getString(R.string.app_name)).build());
    }

    void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
