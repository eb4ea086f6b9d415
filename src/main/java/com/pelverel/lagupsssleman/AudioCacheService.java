package com.pelverel.lagupsssleman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the active AudioCacheMap, keyed by a cache file name. Downloads are queued through
 * FileDownloader, and maps are persisted through AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their results come back as local broadcasts, handled by the inner receivers
 * and re-broadcast as AudioCache events.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Shared by every instance and keyed by cache file name. Created on the first putCache call.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheController.Listener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private String saverFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loaderFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Null whenever no downloads are pending: removePendingDownload drops the set once it is
     * empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * While above zero, the service stays in the foreground with the download notification.
     */
    private int activeDownloads;
    /**
     * An empty string means no file is active. The same convention applies to nextFileName,
     * saverFileName and loaderFileName.
     */
    private String currentFileName = "";
    private String nextFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    LocalBroadcastManager broadcaster;
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] {path}));
            }
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private AudioCacheController.Listener itemStatusListener = new AudioCacheController.Listener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
            // Record the time of the last change
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fileName, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channel for the audio manager notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY map so that edits never land on it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Hooked up so that item status changes are stamped and re-broadcast.
        cacheMap.itemStatusListener = itemStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelverel.lagupsssleman.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelverel.lagupsssleman.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelverel.lagupsssleman.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.lagupsssleman.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelverel.lagupsssleman.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.lagupsssleman.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Empty means no save is in flight.
                saverFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelverel.lagupsssleman.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelverel.lagupsssleman.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is created on every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any unsaved changes to the cache
        saveIfChanged();
        if (cacheMap != null) {
            // Detached because the map may still be held in the static caches after this service
            // is gone.
            cacheMap.itemStatusListener = null;
            cacheMap.listener = null;
        }
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                if (map.listener == mapListener) map.listener = null;
                if (map.itemStatusListener == itemStatusListener) map.itemStatusListener = null;
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action is required: equals on a null action throws. START_NOT_STICKY keeps the system
        // from restarting the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.pelverel.lagupsssleman.AudioCache.action.START")) {
            // Start the service explicitly
        }
        else if (action.equals("com.pelverel.lagupsssleman.AudioCache.action.SAVE_CACHE")) {
            // Save the cache
            String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
            // Falls back to the active file when no name is given. If both are empty, startSaving
            // does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // If we're only supposed to save if the cache has changed, and it HAS changed,
            // or if we should save no matter what, start saving. Otherwise, do nothing.
            boolean ignoreIfUnchanged = intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request always saves.
            if (!ignoreIfUnchanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.pelverel.lagupsssleman.AudioCache.action.LOAD_CACHE")) {
            // Load the cache
            String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.pelverel.lagupsssleman.AudioCache.action.SET_ITEM")) {
            // Nothing to do here
        }
        else if (action.equals("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD")) {
            // Download the file
            String fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.pelverel.lagupsssleman.AudioCache.action.DELETE")) {
            // Delete the file
            String fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // We don't want service to restart automatically when it gets killed.
        return START_NOT_STICKY;
    }

    public final void setActiveFile(String fileName) {
        // fileName must be non-null. An empty name is ignored.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // No need to set anything. It's already set.
                    return;
                }
                // Switching files: the old map is stored under its own name and saved first. The
                // new file is then activated without merging, so the old file's items don't leak
                // into the new one.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Set up the old cacheMap in the caches collection
                    putCache(currentFileName, cacheMap);
                    // Save the old cache to disk
                    saveCache(currentFileName);
                    // Activate the new file
                    activateFile(fileName, false);
                    // Since we already have a cacheMap for the previous file
                    // in memory, we don't do a merge there.
                } else {
                    // Activate the file
                    activateFile(fileName, true);
                }
            } else {
                // Activate the file
                activateFile(fileName, false);
            }
        }
    }

    private void activateFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        // When no map for fileName is in memory, the current map is replaced by a fresh one, which
        // takes the current map's items when merge is set, and the file is loaded asynchronously.
        // LOADED later calls back here with merge set.
        if (cache == null) {
            AudioCacheMap previous = cacheMap;
            // Create a new empty cacheMap
            cacheMap = new AudioCacheMap(mapListener);
            if (merge && previous != null) {
                cacheMap.copyFrom(previous);
            }
            cacheMap.itemStatusListener = itemStatusListener;
            // Add the new cacheMap to the caches collection
            putCache(fileName, cacheMap);
            // Load the file into the cache
            loadCache(fileName);
        } else {
            // Activate the cache that we have in memory
            cache.listener = mapListener;
            cache.itemStatusListener = itemStatusListener;
            // If we're supposed to merge the current cache,
            // and it is different from the new cache, merge it
            // before activating.
            if (merge && cacheMap != null && cache != cacheMap) {
                // The outgoing current map is brought into the in-memory map for the new file
                // before it becomes current.
                cache.copyFrom(cacheMap);
            }
            // Activate the cache we already have in memory
            cacheMap = cache;
        }
        // Set only after cacheMap has been swapped, so currentFileName and cacheMap always refer
        // to the same file when this returns.
        currentFileName = fileName;
    }

    public final void mergeCache(String fileName) {
        // Skips names already recorded as missing and the active file. The loader's reply arrives
        // with MERGE_AND_DELETE set and is handled by mergeAndDelete.
        if (fileName.length() > 0) {
            // If we haven't failed to find that file before
            if (!cacheIsMissing(this, fileName)
                    // This isn't the current file
                    && !fileName.equals(currentFileName))
                    {
                // Load the file so that it can be merged and deleted
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelverel.lagupsssleman.extra.FILENAME", fileName);
                intent.putExtra("com.pelverel.lagupsssleman.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true only when a map for fileName is already in the static caches. That map becomes
     * the current one and is stored under currentFileName. The old file is then deleted and its
     * name recorded as missing, so mergeCache never loads it again.
     */
    private boolean mergeAndDelete(String fileName) {
        // If we have a name and it isn't the name of the current file
        if (fileName != null && fileName.length() > 0
                && !fileName.equals(currentFileName)) {
            // Get the cacheMap for the file
            AudioCacheMap cache = getCache(fileName);
            // We do have cacheMap data for the file, so merge and delete
            if (cache != null) {
                if (cache != null) {
                    // Activate the cache we already have in memory
                    cache.listener = mapListener;
                    cache.itemStatusListener = itemStatusListener;
                    // Merge the current cache, if it is different
                    if (cache != cacheMap && cacheMap != null) {
                        cache.copyFrom(cacheMap);
                    }
                    cacheMap = cache;
                    // Replace the current cache in the map
                    putCache(currentFileName, cacheMap);
                }
                // Attempt to delete the file
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(path);
                }
                // One way or the other, we want to delete the cacheMap for this file
                // so we get rid of it in the caches collection
                cacheMissing(this, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    // The map object is still reachable under currentFileName, so removing this
                    // key only drops the old name.
                    caches.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    public final void setItemStatus(String fileName, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(fileName, status);
        }
    }

    public final void setItemCached(String fileName, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fileName, cached);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean queueDownload(String fromUri) {
        // No need to overwrite, and no need to autoplay when done.
        // No autoplay intent, either, since no autoplay.
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            // Don't bother trying to download the same file twice at the same time
            return true;
        }
        // The builder is shared, so the content text is reset here. Otherwise it would still show
        // the last file's title from a PROGRESS update.
        Notification notification = getDownloadNotificationBuilder().setContentText("").build();
        // The count goes up and the service goes foreground before it is known whether anything
        // will be queued. If nothing is queued, the count is brought back down before returning.
        // Otherwise CANCELLED, ERROR and DOWNLOADED results, from the downloader or the updater,
        // bring it back down.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If we're not overwriting the file, and we have it in the cacheMap
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Check to make sure the file exists
                String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                // A map entry alone is not enough. If the file has gone from disk, the item is
                // downloaded again.
                if (file.exists()) {
                    // The file is already on the device.
                    // No sense downloading it again.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    // Report that it is already in the cache.
                    Intent bintent = new Intent();
                    bintent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", fromUri);
                    bintent.putExtra("com.pelverel.lagupsssleman.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(bintent);
                    // Don't download. It's already been downloaded.
                    decrementActiveDownloads();
                    return true;
                }
            }
            // With caching disabled, or with an empty uri or no map, nothing is queued and false
            // is returned.
            if (CacheSettings.isEnabled()) {
                // Only queue the cache if we're caching
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                String toPath = cacheMap.generatePath(fromUri);
                // The generated path is stored first and TO_PATH is read back from the map, so the
                // downloader writes to exactly the path the map records.
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelverel.lagupsssleman.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.pelverel.lagupsssleman.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. The receivers compare this tag to
                // tell their own results from those of other files.
                intent.putExtra("com.pelverel.lagupsssleman.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Add the timestamp that we queued the music to be cached
                intent.putExtra("com.pelverel.lagupsssleman.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Never overwrite an existing file.
                intent.putExtra("com.pelverel.lagupsssleman.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> unacceptable = new ArrayList<String>();
                // Rejects responses served as HTML, so a web page is not stored as an audio file.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.pelverel.lagupsssleman.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Added after the downloader has been started. Any later call for the same uri
                // returns early at the top of this method.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // We're not attempting to download.
        decrementActiveDownloads();
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(fromUri);
            // Only queued or running downloads can be cancelled
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // Nothing changes here. The state and the counter are updated when the downloader
                // broadcasts CANCELLED.
                Intent intent = new Intent("com.pelverel.lagupsssleman.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelverel.lagupsssleman.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pelverel.lagupsssleman.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && CacheSettings.isEnabled() && cacheMap.isCached(fromUri)) {
            // Delete the cached file
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                // Report that we deleted the item.
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    // True means the delete has started, not finished. The item is marked uncached
                    // and READY only in the callback, and only on success.
                    return true;
                }
                // The file is already gone from disk, so the entry is brought in line at once.
                cacheMap.setCached(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

// Broadcasts
    private void broadcastStatusChange(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.STATUS", status.name());
        intent.putExtra("com.pelverel.lagupsssleman.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastError() {
        // We don't know the file, so leave it empty.
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FILENAME", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelverel.lagupsssleman.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelverel.lagupsssleman.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only respond to events regarding the current file
            String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the cache file that was current when they were queued. A
            // result for another file is still applied when the current map tracks the uri.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.pelverel.lagupsssleman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || (cacheMap.isTracked(fromUri))) {
                        // Get the path to download the file to
                        String toPath = intent.getStringExtra("com.pelverel.lagupsssleman.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The set ignores duplicates, so re-adding a uri already queued by
                        // download() changes nothing.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.pelverel.lagupsssleman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // A result for the current file always releases one active download. For another
                // file it does so only while the uri is still pending, so the same download is not
                // counted down twice.
                boolean decrementActiveDownloads = isCurrent;
                String fromUri;
                fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Either the current file, or a file that this cacheMap tracks
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        // The path to retrieve the downloaded file
                        String toPath = intent.getStringExtra("com.pelverel.lagupsssleman.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // For another cache file, playback and the DOWNLOADED report are left to
                        // the updater's SAVED reply, which carries the same extras.
                        boolean viaUpdater = !isCurrent && fileName != null && fileName.length() > 0
                                && toPath != null && toPath.length() > 0;
                        // This broadcast may need to result in playback
                        boolean autoplay = !viaUpdater && intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // send throws CanceledException if the creator has cancelled
                                    // the PendingIntent.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // If the intent is canceled, we can't play it.
                                    // So just let it go.
                                }
                            }
                        }
                        if (!isCurrent && isPendingDownload(fromUri)) {
                            // Not the current file, but we were waiting for it to download,
                            // so we still need to decrement active downloads.
                            decrementActiveDownloads = true;
                        }
                        // Removed before DOWNLOADED is broadcast, so listeners see the uri as no
                        // longer pending.
                        removePendingDownload(fromUri);
                        // Report that we downloaded the file
                        if (!viaUpdater) broadcastDownloaded(fromUri, toPath);
                        if (decrementActiveDownloads) decrementActiveDownloads();
                    }
                    // This runs whether or not the current map tracks the uri. If the map doesn't
                    // track it, the pending entry stays until AudioCacheUpdater reports SAVED,
                    // CANCELLED or ERROR, and that report does the decrement.
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there.
                        String toPath = intent.getStringExtra("com.pelverel.lagupsssleman.extra.TO_PATH");
                        sendSetDownloaded(fileName, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.pelverel.lagupsssleman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // Get the size of the file currently completed
                    long size = intent.getLongExtra("com.pelverel.lagupsssleman.extra.PROGRESS_BYTES", 0);
                    // Get the size of the file in bytes
                    long total = intent.getLongExtra("com.pelverel.lagupsssleman.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.pelverel.lagupsssleman.extra.TO_PATH");
                    // Get the name of the file minus the path
                    String fileTitle = (toPath != null) ? fileNameOf(toPath) : "";
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) total, (int) size, false)
                            .build();
                    // This uses the same id as the foreground notification, so it updates that
                    // notification in place instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.pelverel.lagupsssleman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
            else if ("com.pelverel.lagupsssleman.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri;
                fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // Contains the error message
                    String errorMessage = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        // With no message, broadcastError sends an ERROR with an empty FILE.
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelverel.lagupsssleman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
                // Only broadcast the message if the passed-in filename is the one being saved.
                if (fileName != null && fileName.equals(saverFileName)) {
                    // Stamping the time the save started clears hasUnsavedChanges only for
                    // changes made before the save began.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    saverFileName = "";
                    // Now that we're done saving, let's see if we have a file to be loading.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.pelverel.lagupsssleman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    broadcastCancelled(fileName);
                    saverFileName = "";
                    // Now that we're done cancelling, let's see if we have a file to be loading.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.pelverel.lagupsssleman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    // Now that we're done erroring, let's see if we have a file to be loading.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }
    private void saveCache(String fileName) {
        // Save the cache
        startSaving(fileName, cacheMap);
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict. A change and a save stamped in the same millisecond count as
        // saved: change at 1000 and save at 1000 gives false. Both fields start at 0, so nothing
        // is unsaved until the first status change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // If we're already saving this file, don't save it again.
            if (!fileName.equals(saverFileName)) {
                // The map is registered under fileName before the saver starts, so
                // getCache(fileName) returns this map for the whole save.
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, cache);
                intent.putExtra("com.pelverel.lagupsssleman.extra.FILENAME", fileName);
                // The name of the file we've started saving
                saverFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                // This is a service, but it's a foreground service, because
                // the user might have a save in progress when the app goes to the background.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
                // Only handle the current file, except
                // in the special case where we're merging and deleting.
                if (fileName != null && fileName.length() > 0) {
                    // Merge loads are not tied to loaderFileName. Their results are applied
                    // whether or not the named file is current.
                    if (intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current file, if necessary, and delete the file.
                        // If that fails, then we have no status to report.
                        if (mergeAndDelete(fileName)) {
                            // We just changed data, so mark the cache as changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        activateFile(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            // Since we have just loaded nextFileName, clear it.
                            nextFileName = "";
                        }
                        // We just changed data, so mark the cache as changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loaderFileName = "";
                    }
                }
            }
            else if ("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Just broadcast it
                String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            }
            else if ("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // The filename that AudioCacheLoader tried to load, but wasn't found
                String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
                if (intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.MERGE_AND_DELETE", false)) {
                    // Mark the absence so we won't bother merging and deleting that cache in the future.
                    cacheMissing(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
            else if ("com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.FILENAME");
                // Errors on merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    final void loadCache(String fileName) {
        // Load the cache into the current cacheMap
        // If we're already loading this file, don't load it again.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loaderFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelverel.lagupsssleman.extra.FILENAME", fileName);
            // The filename we've started loading
            loaderFileName = fileName;
            startService(intent);
            if (fileName.equals(nextFileName)) {
                // We're already loading nextFileName, so take it out of line.
                nextFileName = "";
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.lagupsssleman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.pelverel.lagupsssleman.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT reach this point through the downloader extras
                    // that sendSetDownloaded copied onto the updater request.
                    boolean autoplay = intent.getBooleanExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // If the intent is canceled, we can't play it.
                                // So just let it go.
                            }
                        }
                    }
                    boolean decrementActiveDownloads = false;
                    // DOWNLOADED is reported either way. Only a uri still pending releases an
                    // active download.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads = true;
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                    if (decrementActiveDownloads) decrementActiveDownloads();
                }
            }
            else if ("com.pelverel.lagupsssleman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
            else if ("com.pelverel.lagupsssleman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelverel.lagupsssleman.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelverel.lagupsssleman.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelverel.lagupsssleman.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void decrementActiveDownloads() {
        --activeDownloads;
        // Clamped so that extra results cannot drive the count below zero. The save runs before
        // stopForeground, while the service is still foreground.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Save any unsaved changes to the cache once no downloads are left.
            saveIfChanged();
            // true removes the download notification as well.
            stopForeground(true);
        }
    }

    private void sendSetDownloaded(String fileName, String key, String path, Intent wrappedIntent) {
        // All three values are required. Without them the updater request is not sent.
        if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            // Do nothing if we don't have the correct data
            return;
        }
        Intent intent = new Intent("com.pelverel.lagupsssleman.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (wrappedIntent != null) {
            // Add any extras that the wrapped intent had with it
            intent.putExtras(wrappedIntent.getExtras());
        }
        intent.putExtra("com.pelverel.lagupsssleman.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.pelverel.lagupsssleman.extra.KEY", key);
        intent.putExtra("com.pelverel.lagupsssleman.extra.PATH", path);
        // On Android O and later, the started service must call startForeground soon after being
        // started this way.
        ContextCompat.startForegroundService(this, intent);
    }

    private static String fileNameOf(String path) {
        // Get the name of the file without its directory.
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int backslash = path.lastIndexOf('\\');
        // A backslash is used only when there is no forward slash. For example,
        // "/music/a/song.mp3" gives "song.mp3" and "C:\x\b.mp3" gives "b.mp3".
        if (slash < 0) slash = backslash;
        String name = (slash < 0) ? path : path.substring(slash + 1);
        return name;
    }

    private static void cacheMissing(Context context, String filename) {
        // Remember that the cache was not found so we don't look for it again.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The flag is stored under "notfound_" plus the name in the private
                    // "AudioCacheService" preferences. It survives restarts, and nothing in this
                    // class clears it.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean cacheIsMissing(Context context, String filename) {
        boolean missing = false;
        if (filename.length() > 0) {
            // Check preferences for the existence of filename
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                missing = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return missing;
    }

    // AudioCacheMap accessors

    public static void putCache(String fileName, AudioCacheMap fileMap) {
        // Put the cacheMap in the static collection of caches
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                // A null map removes the entry instead, since ConcurrentHashMap rejects null
                // values. Empty or null names are ignored.
                if (fileMap != null) {
                    caches.put(fileName, fileMap);
                } else {
                    // We're invalidating the cache
                    caches.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap fileMap = null;
        // Get the cacheMap from the caches collection
        if (fileName != null && fileName.length() > 0 && caches != null) {
            fileMap = caches.get(fileName);
        }
        // Null when nothing is stored under the name, or before any map has been stored.
        return fileMap;
    }
}
