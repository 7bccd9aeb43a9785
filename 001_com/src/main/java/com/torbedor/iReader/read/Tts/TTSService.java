/*
 * A started service driven only by intent actions. Show and update both build the same
 * notification from the intent's title, message and status extras; clear removes it and stops the
 * service. It binds to nothing and returns START_NOT_STICKY, so the system does not restart it
 * after killing it.
 */
package com.torbedor.iReader.read.Tts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

/**
 * Shows, updates and clears the notification of the book being read aloud: its title, the
 * sentence or chapter, and whether it plays or pauses (the "status" extra, a TTSStatus
 * ordinal).
 */
public class TTSService extends Service {
    private static final String ACTION_SHOW = "com.torbedor.ireader.tts.shownotification";
    private static final String ACTION_UPDATE = "com.torbedor.ireader.tts.updatenotification";
    private static final String ACTION_CLEAR = "com.torbedor.ireader.tts.clearnotification";
    private static final String CHANNEL_ID = "tts";
    private static final int NOTIFICATION_ID = 0x7175;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or an intent with an unknown action, does nothing.
        String action = intent == null ? null : intent.getAction();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (ACTION_SHOW.equals(action) || ACTION_UPDATE.equals(action)) {
            // Channels exist only from Android O on; creating a channel whose id already exists
            // changes nothing, so doing it on every update has no extra effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "TTS",
                        NotificationManager.IMPORTANCE_LOW));
            }
            // A missing status falls back to Uninit, which counts as not playing and shows the
            // pause icon.
            boolean playing = intent.getIntExtra("status", TTSStatus.Uninit.ordinal()) == TTSStatus.Play.ordinal();
            // Only a playing notification is ongoing, so a paused one can be swiped away.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setOngoing(playing);
            manager.notify(NOTIFICATION_ID, builder.build());
        } else if (ACTION_CLEAR.equals(action)) {
            manager.cancel(NOTIFICATION_ID);
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
