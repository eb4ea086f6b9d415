/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist from string-array resources, and saves a playlist, reporting each outcome as an
 * in-process broadcast through LocalBroadcastManager. Every step records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static isLoadingOrExpanding,
 * isExpanding and isSavingOrExpanding checks can read progress from any ContextWrapper without a
 * reference to the service. The last loaded or expanded playlist is kept in a static field, and
 * the expand and save actions read it, so they find nothing until a load, an expand or
 * setLoadedPlaylist has stored one. A cancel intent is handled in onStartCommand on the main
 * thread, where it flags the service, cancels the current loader and expander, and stops the
 * service while the worker may still be busy.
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

public class Audio291847_PlaylistManager extends IntentService
{
    /**
     * Actions are matched in onHandleIntent; ACTION_CANCEL is also caught in onStartCommand before
     * the intent is queued for the worker.
     */
    private static final String					    ACTION_LOAD_PLAYLIST =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.action.LOAD";
    private static final String					    ACTION_EXPAND_PLAYLIST =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.action.EXPAND";
    private static final String					    ACTION_SAVE_PLAYLIST =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.action.SAVE";
    private static final String					    ACTION_CANCEL =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.action.CANCEL";
    
    // Broadcast actions.
    private static final String                     BROADCAST_PLAYLIST_LOADED =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String                     BROADCAST_PLAYLIST_NOT_LOADED =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String                     BROADCAST_PLAYLIST_EXPANDED =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String                     BROADCAST_PLAYLIST_SAVED =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for a missing load filename, for every cancellation and for every expand or save
     * failure; a load that runs but yields no playlist sends BROADCAST_PLAYLIST_NOT_LOADED
     * instead, and both put the status name in EXTRA_STATUS.
     */
    private static final String                     BROADCAST_ERROR =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.ERROR";
            
    private static final String						EXTRA_FILENAME =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is.
     */
    private static final String                     EXTRA_MAX_AGE_MILLISECS =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four ids name the string arrays handed to PlaylistExpander.expand; an absent extra
     * reads as 0, which names no resource, so callers of the expand action must supply all four.
     */
    private static final String						EXTRA_FILES_RES_ID =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID";
    private static final String						EXTRA_TITLES_RES_ID =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID";
    private static final String						EXTRA_DESCRIPTIONS_RES_ID =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String						EXTRA_TRACK_TYPES_RES_ID =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A save after expanding needs this extra set to true and an EXTRA_FILENAME that is not empty.
     */
    private static final String						EXTRA_SAVE_AFTER_EXPANDING =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String                     EXTRA_PLAYLIST_ID =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID";
    private static final String                     EXTRA_STATUS =
        "com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS";
    
    /**
     * Returns the package name followed by ".PlaylistManager.", trailing dot included.
     */
    public static String getPrefsName()
    {
        return (PACKAGE_NAME + ".PlaylistManager.");
    }

    // Private members.
	private static Playlist                         loadedPlaylist;
	/**
	 * Name of the private preferences file that keeps the status under PREF_STATUS; setStatus
	 * writes it and readStatus reads it, so both must use this same name.
	 */
	private static final String                     PREFS_NAME =
        "com.pelverel.lagupsssleman.Audio291847.PlaylistManager";
	private static final String                     PREF_STATUS = "STATUS";
	private static final String                     PACKAGE_NAME = "com.pelverel.lagupsssleman.Audio291847";

	/**
	 * Assigned on the worker thread in loadPlaylist, savePlaylist and onHandleIntent, and read on
	 * the main thread in onStartCommand and onDestroy, hence volatile; each new load, save or
	 * expand replaces the object, so a cancel reaches only the latest one.
	 */
	private volatile Playlist.PlaylistLoader        loader;
    private volatile Playlist.PlaylistExpander      expander;
	/**
	 * Set by a cancel intent in onStartCommand; onHandleIntent checks it after a load finishes and
	 * before an expand starts.
	 */
	private volatile boolean                        cancelled;
    private LocalBroadcastManager                   broadcastManager;
    /**
     * Holds the last value passed to setStatus; the error and not-loaded broadcasts read it, and
     * onDestroy uses it to leave a save in progress alone.
     */
    private volatile PlaylistStatus                 status = PlaylistStatus.UNKNOWN;
    
    /**
     * Creates a playlist manager.
     */
    public Audio291847_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Audio291847_PlaylistManager");
    }

    static Playlist getLoadedPlaylist()
    {
        return (loadedPlaylist);
    }
    
    /**
     * The field is static and not synchronized, so the playlist outlives this service instance and
     * is shared by every instance in the process.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf turns the stored enum
     * name back into a constant, and it throws IllegalArgumentException if the stored text names
     * no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(
        ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) &&
            settings.contains(PREF_STATUS))
        {
            String name = settings.getString(PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(name);
        }
        
        return (status);
    }
    
    /**
     * The answer comes from the stored status rather than from a service instance, so it reflects
     * the last status written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(
        ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean loading = ((status == PlaylistStatus.LOADING) ||
                           (status == PlaylistStatus.EXPANDING));
        return (loading);
    }
    
    static boolean isExpanding(
        ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean expanding = status == PlaylistStatus.EXPANDING;
        return (expanding);
    }
    
    /**
     * EXPANDING counts here because an expand can end in a save.
     */
    static boolean isSavingOrExpanding(
        ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	boolean expanding = ((status == PlaylistStatus.SAVING) ||
    			             (status == PlaylistStatus.EXPANDING));
    	return (expanding);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Obtained here because onCreate runs before any onStartCommand or onHandleIntent call,
        // and every broadcast in this class goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// While the status is SAVING the loader is not marked cancelled, so a running save can
    	// finish; otherwise a loader still running or pending is marked CANCELLED, and the
    	// expander is cancelled whatever the status.
    	boolean saving = (status == PlaylistStatus.SAVING);
    	if (!saving)
    	{
    		boolean loaderNotIdle = (loader != null) && (loader.isRunning() || loader.isPending());
    		if (loaderNotIdle)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
		boolean expanderNotIdle = (expander != null) && (expander.isPending() || expander.isRunning());
		if (expanderNotIdle)
			expander.cancel();
		
        super.onDestroy();
    }

    /**
     * The max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(
        Context packageContext,
        String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD_PLAYLIST,
            null,
            packageContext,
            Audio291847_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return (intent);
    }

    /**
     * Returns null when the file is missing, stale or unreadable, and the status says which. After
     * a cancelled read it also returns null, but the status stays as the caller set it; after a
     * failed read the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(
        String filename,
        long maxCacheAgeMillis)
    {
        Playlist playlist = null;
        
        // Stored in the field before load starts, so a cancel from onStartCommand or onDestroy can
        // reach it during the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long loadStartTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read matches neither branch and leaves the status unchanged;
                // onHandleIntent then sees loader.isCancelled and reports CANCELLED_LOADING.
                if (!loader.isCancelled() &&
                    !loader.hasFailed())
                {
                    boolean getPlaylist = true;
                    if (maxCacheAgeMillis > 0)
                    {
                        // Get the specified playlist unless it's been cached
                        // for too long.
                        boolean stale = true;
                        // Age runs from loader.timestamp to the moment this load began. Example: a
                        // start of 10,000 and a timestamp of 4,000 give 6,000 ms, which is fresh
                        // under a one-day limit of 86,400,000; a timestamp later than the start
                        // makes the age negative, and that counts as stale.
                        long loadDuration = loadStartTimeMillis - loader.timestamp;
                        if ((loadDuration >= 0) &&
                            (loadDuration <= maxCacheAgeMillis))
                        {
                            stale = false;
                        }
                        
                        if (stale)
                        {
                            setStatus(PlaylistStatus.STALE);
                            getPlaylist = false;
                        }
                    }
                    
                    if (getPlaylist)
                    {
                        // The playlist is built only after the age check passes, and AudioService
                        // is told about it before onHandleIntent stores it as the loaded playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch must come before the IOException catch, since FileNotFoundException
                // extends IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return (playlist);
    }
    
    private void setStatus(
        PlaylistStatus status)
    {
        this.status = status; // note this field is volatile
        
        SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the method
                // returns and before any broadcast that follows, and a receiver calling readStatus
                // sees it.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(
    	String filename,
    	String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status still holds the value the caller set just before this call, so receivers tell the
        // failure kind from EXTRA_STATUS.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                Playlist playlist = null;
                
                // LOADING is set before the filename is checked, so even an invalid request shows
                // as loading until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxCacheAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if ((filename == null) ||
                    "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxCacheAgeMillis);
                    
                    // Report a cancel requested on the service, the loader
                    // or the expander.
                    if (cancelled ||
                    	((loader != null) && loader.isCancelled()) ||
                    	((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        // Returning here means a playlist read before the cancel is not stored in
                        // loadedPlaylist and no loaded broadcast is sent, although loadPlaylist
                        // has already passed it to AudioService.
                        return;
                    }
                    
                    if (playlist == null)
                    {
                        // Post not loaded notice.
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
                
                // Post loaded playlist.
                if (playlist != null)
                {
	                Intent bcIntent = new Intent();
	                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The playlist is stored before the broadcast is sent, so a receiver can fetch
	                // it with getLoadedPlaylist and match it against the id in the intent.
	                setLoadedPlaylist(playlist);
	                bcIntent.putExtra(EXTRA_FILENAME, filename);
	                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(bcIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expands whatever playlist was last stored, not one named in the intent; with
                // none stored, the request fails with ERROR_EXPANDING and an error broadcast that
                // carries no id.
                Playlist inputPlaylist = getLoadedPlaylist();
                if (inputPlaylist != null)
                {
                    String id = inputPlaylist.id;
                    
                    int filesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	
                    final String outputFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with EXTRA_SAVE_AFTER_EXPANDING true and an empty filename this
                    // becomes false; with the flag true and no filename extra it stays true, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = true;
                    if ("".equals(outputFilename) ||
                    	!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    	saveAfterExpanding = false;
                    
                    Playlist outputPlaylist = null;
                    
                    // The service-wide flag is checked only here, before any work starts; a cancel
                    // that arrives during expansion is caught through expander.isCancelled below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
		                	// Assigned to the field before expanding, so onStartCommand or
		                	// onDestroy can cancel it while expand runs.
		                	expander =
		                		new Playlist.PlaylistExpander(
		                			inputPlaylist.id, inputPlaylist.title);
		                	if (expander != null)
		                	{
		                		String[] files =
		                			resources.getStringArray(filesResourceId);
	
		                		String[] titles =
		                			resources.getStringArray(titlesResourceId);
	
		                		String[] descriptions =
		                			resources.getStringArray(
		                					descriptionsResourceId);
	
		                		String[] trackTypes =
		                			resources.getStringArray(
		                					trackTypesResourceId);
	
		                		// Copies the playlist metadata the constructor does not take, so
		                		// the output keeps the input's description, author, genre and
		                		// artwork.
		                		expander.description = inputPlaylist.description;
		                		expander.author = inputPlaylist.author;
		                		expander.genre = inputPlaylist.genre;
		                		expander.artwork = inputPlaylist.artwork;
		                		
		                		outputPlaylist =
		                			expander.
		                				expand(files, titles, descriptions, trackTypes).
		                					build();
		                	}
                        }
                    }
                            
                    // Report a cancel requested on the expander.
                    if ((expander != null) &&
                        expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    
                    if (outputPlaylist != null)
                    {
                        // AudioService is notified with the input playlist; the output then
                        // replaces it as the loaded playlist before the expanded broadcast goes
                        // out.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(inputPlaylist);

	                    // Post expanded playlist.
	                	Intent outputIntent = new Intent();
	                	outputIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	setLoadedPlaylist(outputPlaylist);
	                	outputIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
	                	broadcastManager.sendBroadcast(outputIntent);
                        
	                	if (saveAfterExpanding)
	                	{
	                		// Save the playlist after sending the expanded
		                	// playlist broadcast.
		                	savePlaylist(outputPlaylist, outputFilename);
	                	}
                    }
                    else
                    {
                        // Reached when resources were unavailable or no output playlist was
                        // produced.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
            	// Saves the static loaded playlist, not one passed in the intent; with none
            	// loaded, savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

            	Playlist playlist = loadedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // No action taken here other than setting cancelled var to true (see onStartCommand).
            }
        }
    }

    /**
     * Needs a playlist and a filename that is not empty; if either is missing, or the write throws
     * IOException, the method ends with ERROR_SAVING and an error broadcast, while success returns
     * early so that tail does not run.
     */
    private void savePlaylist(
        Playlist playlist,
        String filename)
    {
        if ((playlist != null) &&
            (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field so a cancel intent can mark it, though onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast playlist file saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    
                    return;
                }
                catch (IOException ex)
                {
                	ex.printStackTrace();
                	// Fall thru.
                }
            }
        }
        
        // Error saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        // Runs on the main thread as each start request arrives, before the intent is queued for
        // onHandleIntent, so a cancel takes effect while an earlier intent is still being handled.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Stops the service at once rather than after the queue drains, which leads to
                // onDestroy and its own cancellation pass; the cancel intent still goes to super
                // below, and onHandleIntent ignores it.
                stopSelf();
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }
}
