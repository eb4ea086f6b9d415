/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static helpers. Each outcome is also sent as a local broadcast. A successful load or expand
 * replaces the static currentPlaylist, and later EXPAND and SAVE requests work on it, so they need
 * a prior LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * where it sets volatile flags that the worker checks between steps.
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

/**
 * Manages playlists for AudioService. Loading, expanding and saving run off the UI thread.
 * AudioService is told when a playlist has been loaded or expanded, and the results are
 * broadcast locally.
 */
public class Audio291852_PlaylistManager extends IntentService {

    /**
     * The four action names and every broadcast name start with this prefix, which getActionPrefix
     * returns.
     */
    private static final String ACTION_PREFIX = "com.pelverel.lagupsssleman.Audio291852.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Set in onCreate; all result broadcasts go through it, so they stay within the app process.
     */
    private android.support.v4.content.LocalBroadcastManager manager;

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras use their own prefix, different from the actions'.
    private static final String EXTRA_PREFIX = "com.pelverel.lagupsssleman.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The four RES_ID extras name string-array resources read by EXPAND; each defaults to 0 when
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it for
     * EXTRA_STATUS, and onDestroy checks it. It is volatile because the worker thread writes it
     * while main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand; nothing in this class clears it, so every LOAD or
     * EXPAND that this instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander of the request in progress, kept so that onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all instances and by other components through the getter and setter; LOAD and
     * EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private static final String PREFERENCE_FILENAME = "com.pelverel.lagupsssleman.Audio291852.PlaylistManager";
    private static final String STATUS = "STATUS";
      // The status is kept in SharedPreferences so that it can be read from other components.

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Missing preferences or a missing key give UNKNOWN; a stored value must be a
        // PlaylistStatus name, because valueOf rejects anything else.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is written first, then the name is persisted with commit(), which writes
        // synchronously, so a later getStatus call sees the new value.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }

    }


    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an EXPAND request
        // can finish with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    public Audio291852_PlaylistManager() {
        super("Audio291852_PlaylistManager");
    }

    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio291852_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // When this extra is missing, onHandleIntent falls back to a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // by default, load playlists stale or fresh
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Saves the playlist to filename and broadcasts the result.
     * @param playlist A Playlist object with playlist information.
     * @param filename Where the playlist is to be saved to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename goes straight to ERROR_SAVING.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist, so a CANCEL during
            // the save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    manager.sendBroadcast(intent);
                    // Returning here skips the error path below; an IOException from save ends in
                    // ERROR_SAVING instead.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Fall down to the intent below
                }
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void broadcastError(String filename, String playlistID) {
        // Broadcast when loading, expanding or saving fails, with the current status.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status just before calling, so EXTRA_STATUS tells receivers
        // which step failed, for example NOT_FOUND or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        manager.sendBroadcast(intent);
    }

    /**
     * Returns null when the playlist is stale, cancelled, missing or unreadable. If the loader was
     * cancelled, the status stays as the caller left it; if it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Staleness applies only when maxAge is positive. With maxAge 86400000 and a
                    // timestamp two days old, the age of 172800000 exceeds it, so the result is
                    // STALE with a null playlist. A timestamp in the future gives a negative age
                    // and is also stale.
                    if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                    // On STALE the returned playlist is still null, so the caller sends
                    // PLAYLIST_NOT_LOADED with status STALE.
                    return playlist;
                }
                // A loader that was cancelled but did not fail leaves the status unchanged;
                // onHandleIntent then detects the cancel itself.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }




    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent always sets it to
                // 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check runs after loading, so a CANCEL that arrives mid-load overrides
                // whatever loadPlaylist reported, even a successful load, and currentPlaylist is
                // left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        manager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached on NOT_FOUND, ERROR_LOADING or STALE; EXTRA_STATUS tells which.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    manager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the last loaded or set playlist; without one it fails at
                // once.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;

                // A missing ID stays 0, which names no resource, so getStringArray throws
                // Resources.NotFoundException; callers must supply all four IDs.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this check when the flag is set; savePlaylist then
                // reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL received before this point stops the expansion before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypesStr = res.getStringArray(trackTypesResID);
                            // Metadata from the current playlist is copied onto the expander
                            // before expand and build create the new playlist.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.genre = playlist.genre;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }

                // This check runs after building, so a cancel during expansion discards the result
                // and leaves currentPlaylist unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a later SAVE request stores it.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        manager.sendBroadcast(broadcast);
                    }
                    // Saving runs inline on the same worker thread. It moves the status from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                    // broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;

                // A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a running or pending load is marked
        // cancelled; the expander is cancelled whatever the status.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as each intent arrives, before the worker
            // reaches it, so CANCEL acts at once on the request in progress instead of waiting in
            // the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still running.
                stopSelf();

            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

}
