/*
 * Background worker that loads, expands and saves a single playlist kept in the static
 * currentPlaylist, driven by intents whose actions start with getActionPrefix(). onHandleIntent
 * runs each queued LOAD, EXPAND or SAVE on the IntentService worker thread and reports outcomes as
 * local broadcasts. Progress is recorded through setStatus, which also persists it to shared
 * preferences so the static readStatus helpers can query it from other components. A CANCEL intent
 * is handled in onStartCommand on the main thread, where it flags the service and the active
 * loader or expander, which is why those fields are volatile.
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

public class Audio291857_PlaylistManager extends IntentService {
	/**
	 * Shared across instances and threads: LOAD and EXPAND replace it on success, EXPAND and SAVE
	 * read it, and setCurrentPlaylist/getCurrentPlaylist expose it to the package.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
	 * that extra gets the 86400000 ms (24 hour) default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context ctx, String relativePath) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio291857_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", relativePath);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeded and the data isn't stale; every other path
	 * returns null with the cause recorded in status, which onHandleIntent then reports.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long reference = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load leaves the status as the LOADING set by onHandleIntent.
				if (loader.isCancelled()) return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long timestamp = this.loader.timestamp;
				// Example: with maxCacheAge 86400000 and a timestamp 90000000 ms before reference,
				// age is 90000000, over the limit, so the result is STALE; a maxCacheAge of 0
				// skips this check.
				long age = reference - timestamp;
				// a cached playlist older than maxCacheAge (or dated in the future) is treated as stale
				if (maxCacheAge > 0 && (age < 0 || age > maxCacheAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus; returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = getSavedPreferences(ctx);
		if ((sp != null) && (sp.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private static SharedPreferences getSavedPreferences(ContextWrapper ctx) {
		// The file name is the action prefix without its trailing dot, so
		// com.pelverel.lagupsssleman.Audio291857.PlaylistManager, opened with mode 0
		// (MODE_PRIVATE).
		return ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
	}

	public Audio291857_PlaylistManager() {
		super("Audio291857_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.pelverel.lagupsssleman.Audio291857.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast before any write; otherwise the playlist is saved through a new PlaylistLoader and
	 * PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING also stops onDestroy from cancelling this loader in the middle of the save.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null)
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bc = new Intent();
				bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(bc);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences sp = getSavedPreferences(this);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", s.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which step failed; filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bc = new Intent();
		bc.setAction(getActionPrefix() + "broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(bc);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any pending or running load is marked CANCELLED,
		// and any active expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before validation so queries see LOADING at once; each branch below replaces
				// it with the outcome.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over any result: if the flag, the loader or the expander
					// is marked cancelled, even a loaded playlist is discarded and
					// CANCELLED_LOADING is reported.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
							bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(bc);
						}
					} else {
						// A null result without cancellation; the broadcast carries the status
						// loadPlaylist left, such as STALE or NOT_FOUND.
						Intent bc = new Intent();
						bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", this.status.name());
						bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(bc);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already loaded; with none, the outer else
				// reports ERROR_EXPANDING with no id.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					Playlist expanded = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean saveAfterExpanding = false;
					String filename = null;
					filesResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.expander != null) {
								// The four resource ids name string arrays that the expander
								// combines, together with the source playlist's metadata, into the
								// expanded playlist.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.author = source.author;
								this.expander.artwork = source.artwork;
								this.expander.description = source.description;
								this.expander.genre = source.genre;

								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expanding, so a cancel arriving during expand() discards the
					// result.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(source);

						if (expanded != null) {
							Intent bc = new Intent();
							bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expanded;
							bc.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(bc);
						}
						// Runs after the EXPANDED broadcast, moving status on to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds at this point; a null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so CANCEL
		// takes effect here instead of waiting in the queue behind the work it should stop.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
