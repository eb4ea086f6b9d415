/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, one queued intent at
 * a time, for the LOAD, EXPAND, SAVE and CANCEL actions. Each step writes a PlaylistStatus to
 * private SharedPreferences, so the static helpers can read progress from any context. Results go
 * out as local broadcasts. The static currentPlaylist holds the last loaded or expanded playlist,
 * and EXPAND and SAVE work on it, so a successful LOAD or a setCurrentPlaylist call must come
 * first. CANCEL is acted on in onStartCommand on the main thread, because the worker only picks up
 * the next intent after the current one finishes.
 */
package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio291859_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.pelverel.lagupsssleman";

    private static final String APP_ID = "Audio291859";
    private static final String THIS_CLASS_ID = "PlaylistManager";

    /**
     * Evaluates to "com.pelverel.lagupsssleman.Audio291859.PlaylistManager.", so ACTION_LOAD ends
     * in "PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX =
            PACKAGE_NAME + "." + APP_ID + "." + THIS_CLASS_ID + ".";

    /**
     * Only LOAD and SAVE are visible to the package, and only LOAD has a factory here; EXPAND and
     * CANCEL can be matched only inside this class.
     */
    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts share ACTION_PREFIX with the actions; LOADED and ERROR are public, so receivers
     * outside the package can filter on them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys leave out APP_ID, e.g.
     * "com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", so receivers must use these
     * constants rather than ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.STATUS";

    /**
     * Android resource ids of string arrays read during EXPAND; a missing extra reads as 0, which
     * is not a valid resource id, so callers must set all four.
     */
    private static final String EXTRA_FILES_RES_ID =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * When absent, onHandleIntent uses 86400000 ms (24 hours); a value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_NAME + "." + THIS_CLASS_ID + ".extra.MAX_AGE_MILLISECS";

    /**
     * Same text as ACTION_PREFIX without its trailing dot, and shared by every instance, so the
     * stored status outlives the service.
     */
    private static final String PREFERENCES = PACKAGE_NAME + "." + APP_ID + "."+ THIS_CLASS_ID;
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Static, so it stays set after the service is destroyed and is read by callers through
     * getCurrentPlaylist without a running service.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may send before onCreate
     * has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio291859_PlaylistManager() {
        super(Audio291859_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 accepts a saved playlist of any age, and an empty or null filename makes the LOAD
     * fail with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename)  {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio291859_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading finished and passed the age check; in every other
     * case it returns null and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING, or
     * still LOADING if the loader was cancelled).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so time spent in load does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp later than now also counts as stale. Example: maxAge 86400000,
                    // timestamp 90000000 ms before now gives age 90000000 > maxAge, so STALE and
                    // null.
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success
     * broadcasts SAVED with the filename and returns early. An IOException falls through to the
     * same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the last status written by any
     * instance, even one that has since stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (pref != null && pref.contains(PREFERENCES_KEY_STATUS)) {
            String value = pref.getString(PREFERENCES_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored text to be an exact PlaylistStatus name, which setStatus
            // guarantees by writing status.name().
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * Updates the in-memory status first, then commits synchronously, so readStatus sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        if ((pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE)) != null &&
                (editor = pref.edit()) != null) {
            editor.putString(PREFERENCES_KEY_STATUS, status.name());
            editor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read stored preferences rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    @Override public void onCreate() {
        super.onCreate();
        // Must be obtained before any intent is handled, since onHandleIntent and its helpers use
        // it to report results.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect on the
        // current work instead of waiting in the queue.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued; onHandleIntent ignores it
                // when it reaches it.
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override public void onDestroy() {
        // A loader that is saving is left running so the write can finish; the expander is
        // cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true during the load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was returned.
                    if (!cancelled &&
                            ((loader == null || !loader.isCancelled()) &&
                             (expander == null || !expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells the receiver why nothing loaded, for example
                            // STALE or NOT_FOUND as set by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on a snapshot of currentPlaylist, so a change made to the static field
                // meanwhile does not affect this expansion.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the whole expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source playlist's id, title, description,
                            // author, artwork and genre, and builds its tracks from the four
                            // string arrays, which expand takes in this order.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces currentPlaylist even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion, while
                        // currentPlaylist and the broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens only after the EXPANDED broadcast, and under the filename
                        // from the EXPAND intent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
