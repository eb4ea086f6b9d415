package com.pelverel.lagupsssleman;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, in play order, with the current index and the shuffle and
 * repeat modes. Screens build it with a {@link PlaylistExpander}; the PlaylistManagers expand
 * "playlist" entries and keep it on disk with a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The track type whose entries name a remote .m3u or .pls list. */
    private static final String TYPE_PLAYLIST = "playlist";

    /** The screen's class name; the notification reopens it. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String genre;
    /** Sub-folder of the assets that asset items are relative to. */
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** True when any track type is "playlist", so the list has to go through EXPAND. */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int filesResId) {
        String[] types = ctx.getResources().getStringArray(trackTypesResId);
        for (String type : types) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Called before a service sync; nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 means no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** One back, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = currentIndex > 0 ? currentIndex - 1 : (currentIndex == 0 ? items.size() - 1 : 0);
    }

    /** One on, from the last to the first. */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = currentIndex + 1 < items.size() ? currentIndex + 1 : 0;
    }

    /** Reorders the items at random; the current item stays current at its new place. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /** The other list holds the same items in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** "Audio291833" for "com.pelverel.lagupsssleman.Audio291833". */
    private static String simpleName(String className) {
        return className == null ? null : className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * Builds a Playlist: from the four string arrays at once (fromResources) or, on a worker
     * thread, with every "playlist" entry replaced by the tracks of its downloaded list (expand).
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String cacheKey;
        public PlaylistSource source;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String author;
        public String artwork;
        public String genre;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context ctx) {
            this(null, null);
        }

        /** The built list keeps this id and title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one item per array index, as the arrays give them. */
        public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            String[] files = ctx.getResources().getStringArray(filesResId);
            String[] titles = ctx.getResources().getStringArray(titlesResId);
            String[] descriptions = ctx.getResources().getStringArray(descriptionsResId);
            String[] types = ctx.getResources().getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.ItemType.fromString(at(types, i))));
            }
            state = State.FINISHED;
            return this;
        }

        /**
         * Adds one item per array index, except that a "playlist" entry is downloaded and the
         * tracks it names take its place. A failed download makes build() return null; cancel()
         * stops between entries and lines.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    String type = at(trackTypes, i);
                    if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
                        items.addAll(download(files[i], at(descriptions, i)));
                    }
                    else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                AudioItem.ItemType.fromString(type)));
                    }
                }
                if (state != State.CANCELLED) {
                    state = State.FINISHED;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** The tracks of a remote .m3u or .pls list. */
        private List<AudioItem> download(String url, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // .m3u: "#EXTINF:<secs>,<title>" before its file line. .pls: FileN= and TitleN=.
                String extinfTitle = null;
                List<String> plsFiles = new ArrayList<String>();
                List<String> plsTitles = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (key.matches("file\\d+")) {
                        putAt(plsFiles, Integer.parseInt(key.substring(4)), line.substring(eq + 1).trim());
                    }
                    else if (key.matches("title\\d+")) {
                        putAt(plsTitles, Integer.parseInt(key.substring(5)), line.substring(eq + 1).trim());
                    }
                    else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !key.matches("[a-z]+\\d*")) {
                        tracks.add(track(line, extinfTitle, description));
                        extinfTitle = null;
                    }
                }
                reader.close();
                for (int n = 0; n < plsFiles.size(); n++) {
                    if (plsFiles.get(n) != null) {
                        tracks.add(track(plsFiles.get(n), n < plsTitles.size() ? plsTitles.get(n) : null, description));
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            return tracks;
        }

        private static void putAt(List<String> list, int n, String value) {
            while (list.size() <= n) {
                list.add(null);
            }
            list.set(n, value);
        }

        /** A remote track; without a title it is named after its file. */
        private static AudioItem track(String uri, String title, String description) {
            if (title == null || title.length() == 0) {
                String path = uri.replaceAll("[?#].*$", "");
                title = path.substring(path.lastIndexOf('/') + 1);
            }
            return new AudioItem(uri, title, description, AudioItem.ItemType.URL);
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /** The playlist, or null when the expansion failed. */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName != null ? ownerClassName : id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            // "Audio291833/playlist_..." and "….Audio291833" both give the folder Audio291833.
            playlist.folder = cacheKey != null && cacheKey.indexOf('/') > 0
                    ? cacheKey.substring(0, cacheKey.indexOf('/')) : simpleName(playlist.id);
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.items.addAll(items);
            if (playlist.playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of saving, and reads it
     * back: load reads the file and its timestamp, getPlaylist then builds the Playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Save time of the file read, ms since the epoch. */
        public long timestamp;
        public volatile LoaderState state = LoaderState.PENDING;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; an empty one ends failed.
         */
        public void load(Context ctx, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            InputStream in = ctx.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            String text = bytes.toString("UTF-8").trim();
            if (text.length() == 0) {
                state = LoaderState.FAILED;
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            state = LoaderState.FINISHED;
        }

        /** The playlist of the file read by load. */
        public Playlist getPlaylist(Context ctx) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file read");
            }
            try {
                Playlist p = new Playlist();
                p.id = opt(json, "id");
                p.title = opt(json, "title");
                p.description = opt(json, "description");
                p.author = opt(json, "author");
                p.artwork = opt(json, "artwork");
                p.genre = opt(json, "genre");
                p.folder = opt(json, "folder");
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(opt(o, "uri"), opt(o, "title"), opt(o, "description"),
                            AudioItem.ItemType.valueOf(o.getString("type")));
                    item.artist = opt(o, "artist");
                    item.album = opt(o, "album");
                    item.year = opt(o, "year");
                    p.items.add(item);
                }
                p.currentIndex = json.getInt("currentIndex");
                return p;
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context ctx, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("artwork", playlist.artwork);
                o.put("genre", playlist.genre);
                o.put("folder", playlist.folder);
                o.put("playlistMode", playlist.playlistMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playerState", playlist.playerState.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("type", item.type.name());
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    array.put(i);
                }
                o.put("items", array);
                OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            }
            catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A missing or null value is null (JSONObject drops null values on put). */
        private static String opt(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
