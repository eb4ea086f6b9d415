/*
 * Runs playlist load, expand and save requests, each sent as an intent, one at a time on the
 * IntentService worker thread, while onStartCommand on the main thread handles cancel requests by
 * flagging the running loader or expander. Each step records a PlaylistStatus both in memory and
 * in a private preferences file, so other components can read progress through the static isXxx
 * helpers without a reference to the service. Results go out as local broadcasts that carry
 * filename, playlist id or status extras. The loaded or expanded playlist lives in a static field
 * shared with the rest of the process. Expanding and saving work on whatever that field holds, so
 * a load or a setCurrentPlaylist call must come first.
 */
package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Audio291850_PlaylistManager
 * Service to load, save and expand the application's playlist.
 * A running task can be cancelled by means of ACTION_CANCEL.
 */
public class Audio291850_PlaylistManager extends IntentService {

    // Actions commanded by means of an intent for this service,
    private static final String PREFIX =
            "com.pelverel.lagupsssleman.Audio291850.PlaylistManager.";
    /**
     * Every action string is built from PREFIX and compared with equals in onHandleIntent, so an
     * intent with any other action is ignored.
     */
    protected static final String ACTION_LOAD = PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND =  PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Name of the preferences file holding the status
    private static final String PREFS_NAME =
            "com.pelverel.lagupsssleman.Audio291850.PlaylistManager";

    // Broadcasts to bound activities
    protected static final String BROADCAST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load ends without a playlist; its EXTRA_STATUS tells NOT_FOUND, STALE and
     * ERROR_LOADING apart.
     */
    protected static final String BROADCAST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Always carries EXTRA_STATUS with the status name set just before sending, plus the filename
     * or the playlist id when the caller knows them.
     */
    protected static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_PREFIX =
            "com.pelverel.lagupsssleman.PlaylistManager.extra.";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or below turns the age check off; when the extra is absent, DEFAULT_MAX_AGE
     * applies.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
                        "MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays that are handed to the expander together; all four must
     * name existing array resources.
     */
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    /**
     * Only read on EXPAND, and it only takes effect when EXTRA_FILENAME is not the empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";

    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "PLAYLIST_ID";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L; // one day
    private static final int NO_RESOURCE = 0;
    private static final boolean NO_FLAG = false;
    private static final String EMPTY_STRING = "";

    // Current playlist
    private static Playlist currentPlaylist = null;

    /*
     * Private fields
     */
    // Data reader and writer
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * The expander, like loader, is written on the worker thread and cancelled from the main
     * thread, hence volatile; loader is reused for both reading and writing, so a cancel hits
     * whichever operation created it last.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read
     * this copy, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so any later load or expand
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelRequested = false;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio291850_PlaylistManager() {
        super("Audio291850_PlaylistManager");
    }

    /*
     * Intent-building operations
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service; a max age of 0 turns off the age check, so a
        // playlist file of any age is accepted.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio291850_PlaylistManager.class);
        i.putExtra(Audio291850_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio291850_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /*
     * Retrieval of the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a successful load or expand, or a setCurrentPlaylist call, fills the shared
        // static field.
        return currentPlaylist;
    }

    /*
     * Loads the playlist from the given file.
     * If maxAgeMillis is positive and the file is older than that,
     * the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // status
        PlaylistStatus endStatus = PlaylistStatus.UNKNOWN;

        // If the loader is cancelled, this returns null without touching the status,
        // which stays as the caller set it (LOADING).
        Playlist resultPlaylist = null;

        // Create reader
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            // Load and decode playlist
            try {
                // System millis for age evaluation
                long sysMsec = System.currentTimeMillis();
                // Load archive
                loader.load(this, playlistFilename);
                // A failed loader sets ERROR_LOADING here, while a cancelled one leaves the status
                // untouched; onHandleIntent then detects the cancel through loader.isCancelled().
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Load operation was cancelled or an error occurred
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return resultPlaylist;
                }

                // Age evaluation
                long ageMillis = sysMsec - this.loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
                // sysMsec, the age exceeds the limit and the result is STALE; a negative age,
                // meaning a timestamp later than now, is STALE too. The clock is read before load,
                // so time spent loading does not count toward the age.
                if ( maxAgeMillis > 0 &&
                     (ageMillis < 0 || ageMillis > maxAgeMillis) ) {
                    // This playlist is too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Load new playlist
                resultPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the playlist to the audio service
                AudioService.onPlaylistLoaded(resultPlaylist);
                return resultPlaylist;
            } catch (FileNotFoundException fnfe) {
                // A missing file maps to NOT_FOUND and any other I/O error to ERROR_LOADING; both
                // fall through to the setStatus call below.
                endStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                endStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Update status
            setStatus(endStatus);
        }

        return resultPlaylist;
    }

    public static String getPrefix() { return PREFIX; }
    /**
     * Reads the status that setStatus persisted, so any component with a context can query it
     * while the service runs or after it stops; the result is UNKNOWN when nothing was stored yet.
     * The stored name must match a PlaylistStatus constant, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS") ) {
            String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /*
     * Playlist setter: the playlist is locally stored in a static field.
     * It can be retrieved by other components by using getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio291850_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it, then reports either SAVED,
     * with a BROADCAST_SAVED that carries the filename, or ERROR_SAVING, with an error broadcast.
     * A null playlist or a null or empty filename skips the write and goes straight to the error
     * path; an IOException from save ends there as well.
     */
    private void savePlaylist(Playlist playlistToSave,
                                              String filenameToSaveTo) {
        Intent i;

        boolean successFlag = false;
        if (playlistToSave != null && filenameToSaveTo != null &&
                !EMPTY_STRING.equals(filenameToSaveTo)) {
            // Set "saving" status
            setStatus(PlaylistStatus.SAVING);
            // Create writer
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (this.loader == null) {
                // No writer available: just return.
                return;
            }
            else {
                try {
                    this.loader.save(this, filenameToSaveTo);
                    successFlag = true;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Update status
        if (successFlag) {
            // SAVED is stored before the broadcast, so a receiver that calls getStatus already
            // sees the final state.
            setStatus(PlaylistStatus.SAVED);
            // Finally send "saved" broadcast
            i = new Intent();
            i.setAction(BROADCAST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filenameToSaveTo);
            broadcastManager.sendBroadcast(i);
        }
        else {
            // The status must be set first, because broadcastError copies this.status into
            // EXTRA_STATUS.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSaveTo, null);
        }
    }

    /*
     * Stores the status in memory and in the preferences
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", s.name());
                // commit writes synchronously, so the value is stored before this returns and a
                // getStatus call right afterwards reads it; the "STATUS" key must match the one
                // getStatus reads.
                prefsEditor.commit();
            }
        }
    }

    /**
     * A null filename or playlist id is left out of the intent, so receivers must treat both
     * extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /*
     * isXxxxxxYyyyy operations based on status.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, not the in-memory field, so callers need no
        // reference to the service instance.
        return Audio291850_PlaylistManager.getStatus(context) ==
                PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                Audio291850_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                Audio291850_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /*
     * Service basic methods.
     *
     */

    @Override
    public void onCreate() {
        // Every result path in onHandleIntent sends through this manager, and onCreate runs before
        // any intent is handled.
        super.onCreate();
        // Get broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loader if necessary
        if (this.status != PlaylistStatus.SAVING) {
            // While a save is running the loader is left alone, so only a load in progress is
            // marked CANCELLED on destroy; the expander is cancelled whenever it is running or
            // pending.
            if (this.loader != null &&
                    (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Intent handler
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // IntentService calls this on its worker thread for one queued intent at a time, so loads,
        // expands and saves never overlap within one service instance; a null intent is skipped.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first; a cancelled loader leaves it in place until the check
                // below replaces it with CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE);
                // This will return a good object if the playlist file is
                // fresh enough, null otherwise
                if (filename != null && !"".equals(filename)) {
                    // Load playlist without expanding it
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand can arrive at any point during loadPlaylist, so
                    // the flag and both workers are checked after it returns; a cancel is reported
                    // even when the load itself succeeded.
                    if (this.cancelRequested || (this.loader != null &&
                            this.loader.isCancelled()) || (this.expander != null &&
                            this.expander.isCancelled())) {
                        // Service was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On success the shared currentPlaylist is replaced before BROADCAST_LOADED
                    // goes out, so receivers can read it through getCurrentPlaylist.
                    if (loadedPlaylist != null) {
                        String playlistId = loadedPlaylist.id;
                        if (loadedPlaylist != null) {
                            // In case of complete success send
                            // PLAYLIST_LOADED
                            Intent i = new Intent();
                            i.setAction(BROADCAST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // If playlist could not be loaded, send a signal
                        Intent i = new Intent();
                        // Reached with the status left by loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Broadcast the status
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename is treated as a load error and no file is accessed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the shared currentPlaylist, so it needs an earlier successful
                // load or a setCurrentPlaylist call; without one it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Audio291850_PlaylistManager.currentPlaylist;
                String playlistId = null;

                // Each id defaults to NO_RESOURCE (0); getStringArray throws
                // Resources.NotFoundException for an id that names no array, so all four extras
                // must be supplied.
                int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID,
                        NO_RESOURCE);
                int titlesResId = workIntent.getIntExtra(
                        EXTRA_TITLES_RES_ID, NO_RESOURCE);
                int descriptionsResId = workIntent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, NO_RESOURCE);
                int trackTypesResId = workIntent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, NO_RESOURCE);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "list.json" with the flag true saves after expanding, and an
                // empty filename never saves; a null filename passes this test, reaches
                // savePlaylist and ends in ERROR_SAVING.
                boolean savePlaylist = (!"".equals(filename) &&
                        workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, NO_FLAG));

                if (loadedPlaylist == null) {
                    // Nothing to do; just notify error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = loadedPlaylist.id;

                // Expand archive
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts skips all resource reads.
                if (this.cancelRequested) {
                    // Service was cancelled: skip expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                loadedPlaylist.id, loadedPlaylist.title);
                        if (this.expander != null) {
                            // The four arrays are read whole and passed to expand together.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            // The expander carries the loaded playlist's description, author,
                            // artwork and genre.
                            this.expander.description = loadedPlaylist.description;
                            this.expander.author = loadedPlaylist.author;
                            this.expander.artwork = loadedPlaylist.artwork;
                            this.expander.genre = loadedPlaylist.genre;
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked before the null test below, so a cancel during expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    // Expander was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The audio service receives loadedPlaylist, the playlist as it was before
                    // expansion, while currentPlaylist is replaced by the expanded one just below.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (expandedPlaylist != null) {
                        // Now broadcast playlist has been expanded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Optionally save playlist.
                    if (savePlaylist) {
                        // Saving runs on this same worker thread and moves the status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Expanding returned null -- error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the inputs are checked; savePlaylist stores it again
                // only when both playlist and filename are valid.
                setStatus(PlaylistStatus.SAVING);

                Playlist loadedPlaylist = Audio291850_PlaylistManager.currentPlaylist;
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; with no playlist loaded,
                // the result is ERROR_SAVING and an error broadcast.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do:
                // onStartCommand takes care of cancelling
            }
        }
    }

    // Command received for this service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // loader and expander even while onHandleIntent is busy with an earlier intent; the
            // CANCEL intent itself is still passed to super.onStartCommand.
            if (ACTION_CANCEL.equals(action)) {
                // Remember the cancel request
                this.cancelRequested = true;
                // Cancel loader or expander
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stop service now
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
