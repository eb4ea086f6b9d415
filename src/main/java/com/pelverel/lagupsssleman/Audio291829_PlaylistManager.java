/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by comparing the action with strings built from getActionPrefix(). Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can check progress from any ContextWrapper. Results go out as in-process
 * LocalBroadcastManager broadcasts carrying the status, file name or playlist id. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND reads and SAVE writes out,
 * so both need a prior LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main
 * thread and flags the running loader or expander, which the worker checks once its load or expand
 * returns.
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

public class Audio291829_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives;
     * LOAD, EXPAND and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * broadcastError copies this field into its STATUS extra, so every path sets the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * These three fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set it is never cleared for this instance, so intents still queued behind a CANCEL also
     * see it.
     */
    private volatile boolean cancelled;

    public Audio291829_PlaylistManager() {
        super("Audio291829_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291829.PlaylistManager.action.LOAD", null, context, Audio291829_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or the loader is cancelled or
     * failed. If cancelled the status is left as the caller set it; if failed it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The current time is read before load(), so the time spent reading the file does
                // not count toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: maxAgeMillis 1000 with a timestamp 1500 ms old gives ageMillis 1500
                    // and STALE, a timestamp 200 ms ahead gives -200 and also STALE, while
                    // maxAgeMillis 0 accepts both.
                    final long ageMillis = currentTimeMillis - this.loader.timestamp;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation, so it is told even when the request is later reported as
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is named by the prefix without its trailing dot and must match the
        // name setStatus writes to.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The default passed to getString is never used because contains() was checked; a
            // stored name that is not an enum constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.pelverel.lagupsssleman.Audio291829.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio291829_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING, and an
     * IOException from save() ends there too.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The error broadcast carries the file name when it is not null, so receivers can tell
        // which save failed.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus called from another
     * component sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio291829_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so they work without a running service; a
     * status written by an instance that has since been destroyed stays until the next setStatus.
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
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so an in-progress save is not marked cancelled,
        // whereas a running or pending expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loaded = this.loadPlaylist(fileName, maxAge);
                    // The three cancellation marks are checked only after the load returns, so a
                    // cancel during the load turns the outcome into CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (loaded != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before broadcasting, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            Audio291829_PlaylistManager.currentPlaylist = loaded;
                            loadedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcaster.sendBroadcast(loadedIntent);
                            return;
                        }
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // Reached when FILENAME is null or empty; nothing is read.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist LOAD or setCurrentPlaylist left; with none, it
                // ends in ERROR_EXPANDING with neither file name nor id.
                final Playlist currentPlaylist = Audio291829_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException unless the caller supplies all four.
                    final int filesResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME still sets the flag, and savePlaylist then ends in
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A cancel that arrived before this point stops the work before any expander
                    // is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its description, artwork, author and genre.
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.genre = currentPlaylist.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // A cancel during expand() discards the built playlist and leaves
                    // currentPlaylist unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio291829_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING,
                        // and sends a second broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                            return;
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid, so this line
                // makes SAVING visible even for a request that fails at once.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancelling is handled in onStartCommand
            (getActionPrefix() + "action.CANCEL").equals(action);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handling CANCEL here, on the main thread, lets it act at once instead of waiting in the
        // queue behind the running job; super.onStartCommand still queues the intent, and
        // onHandleIntent ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
