/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * file into a playlist, EXPAND rebuilds the current playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. The static current playlist is the state these steps
 * share: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it. Each step records its
 * progress through setStatus, both in an instance field and in private shared preferences, so the
 * static readStatus checks work without a service reference. Outcomes go out as local broadcasts.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the running loader or
 * expander that the worker checks afterwards.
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
 * Service that handles playlists, including loading, saving and expanding them.
 */
public class Audio291854_PlaylistManager extends IntentService {

    //region Constants
    private static final String ACTION_PREFIX = "com.pelverel.lagupsssleman.Audio291854.PlaylistManager.";
    /**
     * Outgoing broadcast actions and incoming command actions share ACTION_PREFIX but use
     * different sub-prefixes, so a receiver filtering on the broadcast prefix never sees command
     * intents.
     */
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PREFIX_INTERNAL = ACTION_PREFIX + "action.";
    private static final String ADDITIONAL_INTENT_EXTRA_PREFIX = "com.pelverel.lagupsssleman.PlaylistManager.extra.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ADDITIONAL_INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = ADDITIONAL_INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = ADDITIONAL_INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = ADDITIONAL_INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = ADDITIONAL_INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ADDITIONAL_INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = ADDITIONAL_INTENT_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = ADDITIONAL_INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ADDITIONAL_INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * setStatus and readStatus both use this preference file and key, which is how the status
     * written on the worker thread reaches callers elsewhere in the process.
     */
    private static final String PREF_NAME = "com.pelverel.lagupsssleman.Audio291854.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    //endregion

    //region Fields
    /**
     * Broadcaster
     */
    private android.support.v4.content.LocalBroadcastManager mBroadcaster;
    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Playlist status.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * The currently loaded playlist.
     */
    private static Playlist mCurrentPlaylist;
    /**
     * Flag indicating if cancelled.
     */
    private volatile boolean mCancelled;
    //endregion

    //region - Constructors
    public Audio291854_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio291854_PlaylistManager");
    }
    //endregion

    //region - Public Methods
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service. loadPlaylist treats a max age of 0 or less as
        // "accept any age", so a 0 here skips the staleness test.
        Intent intent = new Intent(ACTION_PREFIX_INTERNAL + "LOAD", null, context, Audio291854_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Don't check file age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Get the actions prefix.
     * @return  Actions prefix.
     */
    public static String getActionPrefix()
    {
        // Broadcasts use this prefix plus "broadcast.", for example the prefix followed by
        // "broadcast.PLAYLIST_LOADED".
        return ACTION_PREFIX;
    }

    /**
     * Gets the current playlist
     * @return  The current playlist, or null if not loaded.
     */
    static Playlist getCurrentPlaylist()
    {
        // The value is static, so it outlives the service instance. LOAD and EXPAND set it on the
        // worker thread, and EXPAND and SAVE read it.
        return mCurrentPlaylist;
    }

    /**
     * Sets the current reference to the current playlist.
     * @param playlist  The playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        mCurrentPlaylist = playlist;
    }

    /**
     * Checks whether this Service is busy expanding a playlist.
     * @param ctx       The context that can access shared preferences.
     * @return          True if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        // Uses the persisted status, not the instance field. The answer is the last status
        // written, even after the service has stopped.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether this Service is busy loading or expanding a playlist.
     * @param ctx       The context that can access shared preferences.
     * @return          True if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether this Service is busy saving or expanding a playlist.
     * @param ctx       The context that can access shared preferences.
     * @return          True if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // Gives UNKNOWN when the preferences or the key are absent. setStatus always stores an
        // enum name(), so valueOf gets back the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    preferences.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    //endregion

    //region - Overrides
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast call in onHandleIntent has a
        // broadcaster.
        mBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, mLoader wraps the playlist being written, so it is not marked cancelled on
        // destroy. Otherwise a pending or running load is flagged CANCELLED.
        if ( (mStatus != PlaylistStatus.SAVING) && (mLoader != null) && (mLoader.isRunning() || mLoader.isPending()))
        {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending()))
        {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD: status becomes LOADING first, so readStatus reports the load while it runs.
            if ((ACTION_PREFIX_INTERNAL + "LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist result = null;
                // A null or empty filename ends as ERROR_LOADING. A null filename also leaves the
                // error broadcast without a filename extra.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAge);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any cancel flag takes priority over a non-null result. A load that finished but
                // was cancelled reports CANCELLED_LOADING and leaves the current playlist
                // untouched.
                if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (result != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on a successful, uncancelled load.
                    mCurrentPlaylist = result;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    mBroadcaster.sendBroadcast(broadcastIntent);
                } else
                {
                    // The status here is whatever loadPlaylist left. That is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through the STATUS
                    // extra.
                    broadcastIntent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ((ACTION_PREFIX_INTERNAL + "EXPAND").equals(action))
            {
                // EXPAND works on a snapshot of the current playlist, so a later change to the
                // static field does not affect this run.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = mCurrentPlaylist;
                if (origPlaylist != null) {
                    final String oldPlaylistId = origPlaylist.id;

                    Playlist expandedPlaylist = null;

                    // Every id defaults to 0 when its extra is missing. Resources.getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, and nothing
                    // here catches it, so callers must supply all four ids.
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null destination passes the empty-string test, so saving can
                    // still be requested. savePlaylist then rejects the null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = (!"".equals(destFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a CANCEL received before this
                    // point skips the expansion entirely.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the original id and title. The remaining
                            // metadata is copied onto it before expand, so the built playlist
                            // keeps it.
                            mExpander = new Playlist.PlaylistExpander(
                                    origPlaylist.id,
                                    origPlaylist.title
                            );
                            if (mExpander != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypeNames = null;

                                files = resources.getStringArray(filenamesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypeNames = resources.getStringArray(trackTypesResId);
                                mExpander.description = origPlaylist.description;
                                mExpander.genre = origPlaylist.genre;
                                mExpander.author = origPlaylist.author;
                                mExpander.artwork = origPlaylist.artwork;
                                expandedPlaylist = mExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypeNames).build();
                            }
                        }
                    }

                    // Checked after expand returns. A CANCEL that arrived during expansion wins
                    // even if a playlist was built.
                    if ((mExpander != null) && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the pre-expansion playlist, and this happens
                        // before the static current playlist is swapped.
                        AudioService.onPlaylistExpanded(origPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mCurrentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on the same worker thread after the EXPANDED broadcast. The
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                        {
                            savePlaylist(expandedPlaylist, destFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX_INTERNAL + "SAVE").equals(action))
            {
                // SAVE writes whatever playlist is current. If none is current, savePlaylist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist origPlaylist = mCurrentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(origPlaylist, filename);
            } else if ((ACTION_PREFIX_INTERNAL + "CANCEL").equals(action))
            {
                // Handled by "onStartCommand"
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
        // reach a worker that is busy with an earlier intent. The CANCEL intent is still passed to
        // super and later reaches the empty branch in onHandleIntent.
        if ((intent != null) && ((ACTION_PREFIX_INTERNAL + "CANCEL").equals(intent.getAction())))
        {
            mCancelled = true;
            if (mLoader != null)
            {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mExpander != null)
            {
                mExpander.cancel();
            }

            // stopSelf without a start id asks the service to stop whatever is still queued, which
            // leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

    //region - Private Methods
    /**
     * Loads a playlist (if less than a set age).
     *
     * @param filename  The local filename where the playlist should be loaded from.
     * @param maxAgeMilliSecs   The maximum age in milliseconds.
     * @return  The playlist or null if unable to load / file too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null)
        {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                mLoader.load(this,filename);
                // open may report cancelled or failed without throwing; then null is returned and
                // the status stays LOADING if cancelled, or becomes ERROR_LOADING if failed.
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 3,600,000 ms before now,
                    // fileAge is 3,600,000 and the playlist is FRESH. A timestamp later than now
                    // gives a negative age, which counts as STALE unless maxAge is 0 or less.
                    long fileLastModified = mLoader.timestamp;
                    long fileAge = now - fileLastModified;
                    if ((maxAgeMilliSecs <= 0) || ((fileAge >=0) && (fileAge <= maxAgeMilliSecs))) {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a FRESH load. STALE leaves the playlist
                        // null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2)
            {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to file on disk.
     * @param playlist  The playlist to save.
     * @param filename  The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;
        // Nothing is attempted for a null playlist or a null or empty filename. success stays
        // false and the failure path below runs.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Storing the save loader in mLoader replaces any earlier load loader. CANCEL can then
            // flag it, while onDestroy leaves it alone during SAVING.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename);
                    // Set only after save returns without an IOException. Any thrown IOException
                    // skips this line and ends in ERROR_SAVING.
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Send intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    mBroadcaster.sendBroadcast(broadcastIntent);

                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        // One failure path serves both bad input and a failed write. Both set ERROR_SAVING and
        // broadcast an error with the filename when one was given.
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError reads it in this process. commit() writes
        // synchronously, so readStatus sees the new value once this returns.
        mStatus = status;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX_BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets its error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS,mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }
    //endregion

}
