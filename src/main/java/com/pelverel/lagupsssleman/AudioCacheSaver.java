package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) holds to the app file FILENAME
 * (Context.getFileStreamPath), then broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with
 * FILENAME. Started as a foreground service, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.pelverel.lagupsssleman.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.pelverel.lagupsssleman.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = (request != null) ? request.getStringExtra(EXTRA_FILENAME) : null;
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR.
            }
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /** Writes the map to the app file fileName; a complete file replaces the old one. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** The notification the saver and the updater show while they run. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
