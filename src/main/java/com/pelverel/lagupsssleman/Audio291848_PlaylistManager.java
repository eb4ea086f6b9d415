/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, records each step's PlaylistStatus in a volatile field and in private shared
 * preferences, and reports outcomes through local broadcasts. onHandleIntent dispatches on the
 * action: load goes through loadPlaylist, expand builds a Playlist.PlaylistExpander from the
 * static currentPlaylist and string-array resources, and save goes through savePlaylist. The
 * static currentPlaylist is shared across requests and is replaced after a successful load or
 * expand. Cancel requests are acted on in onStartCommand on the main thread, which flags and
 * cancels the live loader or expander; the worker checks them afterwards.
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

public class Audio291848_PlaylistManager extends IntentService {

    /**
     * Prefix for both request actions and broadcast actions; getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX =
            "com.pelverel.lagupsssleman.Audio291848.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.pelverel.lagupsssleman.PlaylistManager.extra.";

    /**
     * Preferences file whose only key is PREF_STATUS, so getStatus can be read by components that
     * hold no service instance.
     */
    private static final String PREFS_NAME =
            "com.pelverel.lagupsssleman.Audio291848.PlaylistManager";

    /**
     * Actions handled in onHandleIntent (CANCEL in onStartCommand); the BROADCAST_ values below go
     * out through LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * A value of 0 turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PREF_STATUS = "STATUS";

    /*
     * Variables cleared when the service is reconstructed
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each holds only the latest expander or loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Local broadcaster for sending notifications
     */
    private LocalBroadcastManager broadcaster;

	/*
     * Current playlist as loaded or expanded
	 */
    private static Playlist currentPlaylist;

    public Audio291848_PlaylistManager() {

        // The name is given to the IntentService worker thread.
        super(Audio291848_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets max age 0, so the file is accepted however old it is; the caller still has to start the
     * service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio291848_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and passed the age check;
     * otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING when the
     * loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                long nowInMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long ageInMillis = nowInMillis - loader.timestamp;

                    // Example: maxAgeMillis 86400000 and a timestamp 172800000 ms before now gives
                    // age 172800000 > max, so STALE and null; a timestamp in the future gives a
                    // negative age and is also stale.
                    if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Only a fresh file reaches AudioService, which is told before onHandleIntent
                    // broadcasts the load.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != null) {

                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; the stored string comes from setStatus as an enum
     * name, which valueOf needs, since it throws for any other text.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(PREF_STATUS)) {

                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * A null playlist, null filename or empty filename skips saving and falls through to
     * ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load, so onStartCommand and onDestroy act on this
            // save loader; onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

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
                broadcaster.sendBroadcast(intent);
                // Returning here keeps the error tail below for failed or skipped saves only.
                return;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // If nothing saved

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after sees the
     * new value; the field is what broadcastError and onDestroy read.
     */
    private void setStatus(PlaylistStatus status) {

        // Publish status to field for use within this IntentService, synchronised across threads

        this.status = status;

        // and also in shared preferences

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status field into the broadcast, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the broadcaster is set before
        // any request sends a broadcast.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If an operation is in progress when the service is destroyed,
        // do some cleanup

        if (status != PlaylistStatus.SAVING) {    // don't interrupt an existing save operation

            // e.g. loading a playlist or saving a playlist

            if (loader != null && (loader.isRunning() || loader.isPending())) {

                // Cancels the loader by writing its state directly; the worker sees it through
                // isCancelled in onHandleIntent.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // e.g. expanding a playlist

        if (expander != null) {

            // The expander is cancelled whatever the status, unlike the loader above.
            if (expander.isRunning() || expander.isPending()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is published before the filename is checked, so status queries during
                // the load report it.
                setStatus(PlaylistStatus.LOADING);

                // The max age defaults to one day (86400000 ms) when the extra is absent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three sources counts as a cancel; cancelled is only ever set here,
                    // never reset, so it stays true for the rest of this instance's requests.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {    // pass the loaded playlist back

                        if (playlist != null) {    // Broadcast the info

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                    } else {

                        // Not loaded - notify the error

                        Intent broadcast = new Intent();
                        // A separate broadcast from BROADCAST_ERROR, sent when the file was read
                        // without an exception or was missing, stale or failed to load.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here this is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }

                } else {

                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static so a setCurrentPlaylist call during expansion
                // does not change the source.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist resultPlaylist = null;

                if (sourcePlaylist != null) {

                    String playlistId = sourcePlaylist.id;

                    // The four ids default to 0, which is not a valid resource id, so callers must
                    // supply all four for getStringArray to find them.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag (default false) and a filename that is not empty.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if (sourcePlaylist != null) {

                        Resources rsrc = getResources();

                        if (rsrc != null) {

                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (expander != null) {

                                String[] files = rsrc.getStringArray(filesId);
                                String[] titles = rsrc.getStringArray(titlesId);
                                String[] descriptions = rsrc.getStringArray(descriptionsId);
                                String[] trackTypes = rsrc.getStringArray(trackTypesId);

                                // The expander carries the source playlist's metadata; expand()
                                // then takes the resource arrays.
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.description = sourcePlaylist.description;
                                expander.genre = sourcePlaylist.genre;
                                resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while expand runs, so
                    // this is checked after it returns.
                    if (this.expander != null && this.expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (resultPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (resultPlaylist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source as current before
                            // receivers hear of it.
                            currentPlaylist = resultPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so the final status becomes SAVED or
                        // ERROR_SAVING from savePlaylist.
                        if (saveAfterExpanding) {

                            savePlaylist(resultPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    // Expanding needs a current playlist from an earlier load or
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; savePlaylist handles null
                // playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once while
     * the worker is busy; the intent is still passed on and later reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                this.cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }

        // Default - handle normally

        return super.onStartCommand(intent, flags, startId);
    }
}
