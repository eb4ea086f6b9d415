/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local broadcast receivers. Callers build intents (createLoadIntent
 * for loading) whose actions and extras onHandleIntent parses, handing work to loadPlaylist or
 * savePlaylist or, for expansion, building a longer playlist from four string-array resources.
 * Each step records a PlaylistStatus through setStatus, both in a volatile field and in private
 * shared preferences, so static helpers such as isExpanding can read it from other components. The
 * static currentPlaylist is the shared hand-off: a successful load or expand replaces it, and
 * expand and save read it. Cancel intents act in onStartCommand on the main thread by flagging the
 * loader and expander that the worker is using.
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
 * 
 * PlaylistManager is a background service that takes care of loading,
 * expanding and saving playlists.
 *
 */
public class Audio291835_PlaylistManager extends IntentService {
    //utils
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance; other code reads and writes it through
     * getCurrentPlaylist and setCurrentPlaylist, and it stays null until a load succeeds or
     * someone sets it.
     */
    private static Playlist currentPlaylist;
    
    //Actions
    public static String getActionPrefix() {
        // Shared by the four action names and the five broadcast names below, so changing it
        // renames all of them together.
        return "com.pelverel.lagupsssleman.Audio291835.PlaylistManager.";
    }
    
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    //Extras in/out
    public static final String EXTRA_FILENAME = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.pelverel.lagupsssleman" + ".PlaylistManager.extra.STATUS";
    
    /**
     * onDestroy and onStartCommand run on the main thread while onHandleIntent runs on the worker
     * thread, so these four fields are volatile so that writes on one thread are seen on the
     * other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Creates a Intent telling the manager to load a specific playlist. 
     * 
     * @param context       A context from which to create the Intent.
     * @param filename      The filename of the playlist to be loaded.
     * @return              Intent to be passed to 
     *                      Context.startService() 
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio291835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
        // would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //always load
        return intent;
    }
    
    /**
     * Loads the playlist file with the given filename.
     * 
     * @param filename          The filename of the playlist to be loaded.
     * @param maxAgeMillisecs   If the timestamp associated with the file is 
     *                          more than maxAgeMillisecs older than the 
     *                          current time the playlist is considered stale
     *                          and isn't loaded. 
     * @return                  The playlist that was loaded or null
     *                          if a problem occured.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader is stored in the field before load runs so that onStartCommand or onDestroy
        // on the main thread can mark it CANCELLED while it is working.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
            try {
                //Save the current time to see if the playlist is expired
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled loader returns null without changing the status, so the caller's
                // LOADING is kept; a failed one returns null with ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) { 
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // currentTime was taken before load, so the time spent loading does not count
                // toward the age.
                long timeOld = currentTime - loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a timestamp 25 hours old,
                // timeOld is 90,000,000 and the playlist is STALE; a timestamp in the future gives
                // a negative timeOld and is also STALE; a maxAgeMillisecs of 0 skips both tests.
                if (maxAgeMillisecs > 0 && (timeOld < 0 || timeOld > maxAgeMillisecs)) {
                    // A stale playlist is never built, and the null return makes onHandleIntent
                    // broadcast PLAYLIST_NOT_LOADED carrying STALE.
                    tempStatus = PlaylistStatus.STALE;
                    setStatus(tempStatus);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist before onHandleIntent makes it
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } 
            } catch (FileNotFoundException e) {
                 // This catch has to stay ahead of the IOException one, because
                 // FileNotFoundException is a subclass of IOException.
                 setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /*
     * Reads the status persisted by setStatus(), or UNKNOWN if none was stored.
     */
    static PlaylistStatus getSavedStatus(
            ContextWrapper contextWrapper) 
    {
        String statusStr;
        PlaylistStatus result = PlaylistStatus.UNKNOWN; 

        // Same preferences file and STATUS key as setStatus; if the two drift apart, contains
        // fails and the static helpers only ever see UNKNOWN.
        SharedPreferences playlists = contextWrapper.getSharedPreferences(
                "com.pelverel.lagupsssleman.Audio291835.PlaylistManager", 
                Context.MODE_PRIVATE
        );

        if (playlists != null && playlists.contains("STATUS")) {
            statusStr = playlists.getString(
                    "STATUS", 
                    PlaylistStatus.UNKNOWN.name()
            );
            // The stored text is a constant name written by setStatus with name(), so valueOf maps
            // it back; renaming or removing a constant would make valueOf throw
            // IllegalArgumentException on a value stored earlier.
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio291835_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio291835_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the service field, so any component with a
     * ContextWrapper can call them without a service instance; they report the last status
     * written, which may come from an earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getSavedStatus(contextWrapper); 
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getSavedStatus(contextWrapper); 
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    public Audio291835_PlaylistManager() {
        super("Audio291835_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, once the service has its context; every broadcast in this class goes
        // through this local manager, so only receivers registered with it in this process get
        // them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked CANCELLED, except while status is
        // SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING 
                && (loader != null && (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Handles Intents sent via Context.startService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms, one day, applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                
                Playlist loaded = null;
                // A null or empty filename skips loading: ERROR_LOADING is set and an error
                // broadcast is sent, which has no filename extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAgeMs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Cancellation takes priority over the result: even a playlist that did load is
                // dropped and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = loaded;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;

                //Get the contents of the current playlist
                Playlist source = currentPlaylist;
                
                // Expansion starts from whatever playlist is current; if there is none,
                // ERROR_EXPANDING is broadcast with neither a filename nor an id.
                if (source != null) {
                    //Id of the source playlist, used in error broadcasts.
                    String sourceId = source.id;
                    
                    //Parse the intent
                    
                    //The ids of the string array resources to be added
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    //The filename to save the playlist under
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    //Save the playlist?
                    //Only if SAVE_AFTER_EXPANDING is true and the filename isn't empty. 
                    boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A missing filename gives null, which passes this test; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    save = save && !"".equals(filename);

                    // A cancel that arrived before expansion started ends the request here with
                    // CANCELLED_EXPANDING and the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a cancel from
                            // onStartCommand or onDestroy can reach it; it takes the source's id
                            // and title, and the lines below copy author, artwork, description and
                            // genre.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                // The four extras default to 0 when missing, and getStringArray
                                // throws Resources.NotFoundException for an id it cannot find, so
                                // the caller must supply a string-array resource for every one.
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                
                                expander.author = source.author;
                                expander.artwork = source.artwork;
                                expander.description = source.description;
                                expander.genre = source.genre;

                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked before the result, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if expand still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the source playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving comes after the EXPANDED broadcast, so receivers hear
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, and the
                        // status moves on from EXPANDED to SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else { //ERROR_EXPANDING
                        // Reached when getResources gave null or the expander built no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {  
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Handled in onStartCommand.
            }
        }
            
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent may be busy on the
                // worker, so these flags reach a request already in progress instead of waiting in
                // the queue behind it.
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which runs its own cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on to IntentService, so it is also queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        //save
        boolean saveProblem = (playlist == null) || (filename == null || "".equals(filename));

        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING branch below.
        if (!saveProblem) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a save loader, which onDestroy leaves alone while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    // A failed write sets saveProblem, so the shared branch below reports
                    // ERROR_SAVING with the filename.
                    saveProblem = true;
                    e.printStackTrace();
                }
            }
        } 
        
        //Problem?
        if (saveProblem) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status (also persisted in the shared preferences).
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences playlists = getSharedPreferences(
                "com.pelverel.lagupsssleman.Audio291835.PlaylistManager", 
                MODE_PRIVATE
        );

        if (playlists != null) {
            SharedPreferences.Editor editor = playlists.edit();

            if (editor != null) {
                //Persist the current status.
                editor.putString("STATUS", newStatus.name());
                // commit writes to storage synchronously; every caller of setStatus runs on the
                // worker thread, so the main thread does not wait on it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must set the status first; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        } 
        
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
}
