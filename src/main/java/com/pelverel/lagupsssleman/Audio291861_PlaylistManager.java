/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request is handled in
 * turn on a worker thread and each outcome is reported to in-process listeners by local broadcast.
 * Every status change is also written to shared preferences, which lets other components poll
 * progress through the static isXxx helpers even when no instance exists. A CANCEL intent is
 * caught in onStartCommand before queueing, so it can stop a loader or expander that is still
 * running. The static currentPlaylist links the actions: LOAD and EXPAND replace it on success,
 * EXPAND needs it set first, and SAVE writes it out.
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

public class Audio291861_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the outgoing broadcast actions, and exposed through
     * getActionPrefix so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX
            = "com.pelverel.lagupsssleman.Audio291861.PlaylistManager.";
    /**
     * Extras use their own prefix, separate from the action prefix, so senders must use these
     * exact keys for the service to find their values.
     */
    private static final String EXTRA_PREFIX = "com.pelverel.lagupsssleman.PlaylistManager.extra.";
    /**
     * Preferences file that holds only the PREF_STATUS entry, shared by setStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.pelverel.lagupsssleman.Audio291861.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
                                            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
                                            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * setStatus stores the enum's name() under this key and readStatus turns it back with valueOf,
     * so the stored text must always be a constant name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance in the process; it is set by
     * setCurrentPlaylist and by successful LOAD and EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /** Whether the whole PlaylistManager service has been cancelled. */
    private volatile boolean cancelled;

    /** Broadcast manager for notifying clients regarding playlist status. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * creates and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN in each new instance, whatever value the preferences still hold from
     * earlier runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio291861_PlaylistManager() {
        super("Audio291861_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio291861_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist stored in filename unless is is too old.
     *
     * @param filename filename of the stored playlist.
     * @param maxAgePlaylistMillisecs maximum time to wait before considering a saved playlist to
     * be too old and obsolete.
     * @return the loaded playlist, or null if either no playlist exists or it is too old, or if
     * the any error occurs
     */
    private Playlist loadPlaylist(final String filename, final long maxAgePlaylistMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that CANCEL or onDestroy can mark this load as
        // cancelled while it is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count towards the playlist's age.
                final long millisLoadBegan = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null. A cancelled load leaves the status at whatever the caller set
                // (LOADING from onHandleIntent); a failed one sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: saved 3,600,000 ms before the load began, with a limit of 86,400,000,
                // gives 3,600,000, which is in range, so the playlist is FRESH. A negative age,
                // where the saved timestamp is later than now, is treated as stale unless the
                // limit is 0 or less.
                final long millisSinceLastUpdate = millisLoadBegan - loader.timestamp;
                if (maxAgePlaylistMillisecs <= 0
                        || (millisSinceLastUpdate >= 0
                        && millisSinceLastUpdate <= maxAgePlaylistMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only on this fresh path, before the caller broadcasts
                    // the result.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Too old: the method returns null with status STALE, and onHandleIntent then
                // reports it in a PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, because it is a
                // subclass and would otherwise fall into the general case.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last status stored in the shared preferences, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        // If the preferences are missing or hold no entry, UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {return ACTION_PREFIX;}

    /**
     * Sets the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio291861_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * If the playlist is null, the filename is null or empty, or the save throws IOException,
     * control falls through to ERROR_SAVING and an error broadcast that carries the filename. On
     * success, SAVED is set before the broadcast is sent.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // And let them know:
                    Intent broadcastSavedIntent = new Intent();
                    broadcastSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                    broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastSavedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, so broadcasts sent right after this call carry the new status.
     * commit() writes synchronously, so a readStatus call made after this returns sees the value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor e = pref.edit();
            if (e != null) {
                e.putString(PREF_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers must set the error or cancel
     * status before they call this. Filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String optionalFilename, final String optionalPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (optionalFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, optionalFilename);
        }
        if (optionalPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, optionalPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not an instance field, so they work from any component
     * that has a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here, before any onHandleIntent call, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is left to
        // finish. The loader is stopped by setting its state directly, and the expander through
        // cancel().
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can hand over a null intent, which is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so readers of the stored status
            // see a load as started at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            final long maxAgePlaylistMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgePlaylistMillisecs);
                // A cancel may show up in the service-wide flag or on the loader itself. An
                // expander left cancelled by an earlier EXPAND in this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastFreshPlaylistIntent = new Intent();
                        broadcastFreshPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                        broadcastFreshPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        Audio291861_PlaylistManager.currentPlaylist = playlist;
                        broadcastFreshPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastFreshPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastFreshPlaylistIntent);
                    }
                } else {
                    final Intent broadcastNoFreshPlaylistIntent = new Intent();
                    broadcastNoFreshPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                    broadcastNoFreshPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
                    // why no playlist came back.
                    broadcastNoFreshPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastNoFreshPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastNoFreshPlaylistIntent);
                }
            } else {
                // Reached when the filename extra is null or empty; no load is attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String srcPlaylistId = playlist.id;
            final Playlist expandedPlaylist;
            boolean toExpand = false;
            String filename = "";
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // With saveAfter set, a null filename still makes toExpand true, because
            // "".equals(null) is false; savePlaylist then rejects the null name and reports
            // ERROR_SAVING.
            if (saveAfter) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!"".equals(filename)) {
                    toExpand = true;
                }
            }
            // The flag is checked only once, before expanding; a cancel that arrives during
            // expansion is seen later through expander.isCancelled().
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so that CANCEL and onDestroy can reach it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carry the source playlist's attributes over to the expanded one
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.genre = playlist.genre;
                        // build() makes the new Playlist; its id is what the EXPANDED broadcast
                        // sends.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }
            // A cancelled expander wins even when a playlist was built, so a partial result is
            // neither published nor saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one before the broadcast, so
                    // receivers that read getCurrentPlaylist see it.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so listeners get EXPANDED first and
                // then SAVED or an error.
                if (toExpand) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, srcPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist writes the static currentPlaylist, not a playlist carried in the
            // intent, and sets SAVING again itself.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can act while the worker thread
     * is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancelling is handled here, before the intent is queued for onHandleIntent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued, but onHandleIntent has
            // no branch for it, so it does nothing there.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
