package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the active one. Action SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME (the cache file), KEY (the uri) and PATH (the downloaded file): the item is
 * marked cached and DOWNLOADED at PATH in that file's map (the one in memory, else the one on
 * disk, else a new one) and the map is written back. Broadcasts AudioCacheUpdater.broadcast.SAVED
 * or ERROR, or CANCELLED for another action, each echoing the request's extras. Started as a
 * foreground service, so it goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.pelverel.lagupsssleman.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.pelverel.lagupsssleman.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.pelverel.lagupsssleman.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String result = "CANCELLED";
        if (ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            result = setDownloaded(request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"),
                    request.getStringExtra(EXTRA + "KEY"), request.getStringExtra(EXTRA + "PATH")) ? "SAVED" : "ERROR";
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    private boolean setDownloaded(String fileName, String key, String path) {
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            return false;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            return true;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return false;
        }
    }
}
