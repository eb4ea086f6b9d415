package com.pelverel.lagupsssleman;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the item's uri. The map is shared between the main
 * thread and the helper services' worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /** Told when a cached file has been deleted, or could not be. */
    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared placeholder map; AudioCacheService replaces it before making any edit. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Either listener may be null. */
    public Listener listener;
    public AudioCacheController.Listener itemStatusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /** Downloads go to the app's own folder on external storage, which needs no permission. */
    private final String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.pelverel.lagupsssleman/files/audio_cache").getAbsolutePath();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /** Copies the entries of other into this map; an entry of other replaces one with its key. */
    public void copyFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Sets the item's state (tracking the key if needed); a real change goes to itemStatusListener. */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheController.Listener statusListener = itemStatusListener;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    /** The live item of the key, or CacheItem.empty() when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The path stored for a tracked uri. The screens pass an item's fileName instead, which is
     * already an absolute path and is returned as it is. Anything else gives "".
     */
    public synchronized String getFilePath(String key) {
        if (isTracked(key)) {
            return items.get(key).fileName;
        }
        return (key != null && new File(key).isAbsolute()) ? key : "";
    }

    /** The folder downloaded items are stored in. */
    public String getDirectory() {
        return directory;
    }

    /**
     * A path in getDirectory() named after the uri's last path part, which neither an existing
     * file nor another item of this map uses, so that no download overwrites another file.
     */
    public synchronized String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(directory, name);
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    /** The items as JSON, for AudioCacheSaver: [{key, path, cached, state, progress}, ...]. */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("path", item.fileName);
            object.put("cached", item.cached);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    /** A map with the items of toJson's format and no listeners, for AudioCacheLoader. */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.itemFor(object.getString("key"));
            item.fileName = object.optString("path", "");
            item.cached = object.optBoolean("cached", false);
            item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            item.progress = object.optInt("progress", 0);
        }
        return map;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
