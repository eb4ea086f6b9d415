/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by LOAD, EXPAND and SAVE action intents whose names start with getActionPrefix(). Each
 * job records its progress in a PlaylistStatus that setStatus mirrors into shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from other components without
 * a service instance. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE later read, so they need a prior LOAD or setCurrentPlaylist call. A CANCEL intent is caught
 * in onStartCommand on the main thread, where it flags the running loader or expander and stops
 * the service.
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

public class Audio291858_PlaylistManager extends IntentService {

	/**
	 * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; onDestroy and broadcastError read it,
	 * while other components read the persisted copy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The current loader and expander are kept in fields so onStartCommand and onDestroy can
	 * cancel a job from the main thread; savePlaylist also reuses loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * getCurrentPlaylist callers; LOAD and EXPAND set it before broadcasting, so receivers already
	 * see the new value.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService takes a name for its worker thread; status stays UNKNOWN until the first job
	 * sets it.
	 */
	public Audio291858_PlaylistManager() {
		super("Audio291858_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent for this service; a max age of 0 turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio291858_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or the load was cancelled or
	 * failed. Callers then read this.status to see which; a cancelled load leaves it LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// now is taken before the load, so age is measured from when loading started.
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge and the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch yields a non-null playlist, and AudioService hears of
						// it before the caller broadcasts.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
				// it apart from a read error.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * Reads the status last committed by setStatus in any service instance and returns UNKNOWN
	 * when none is stored; a stored name outside the enum makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(
						"com.pelverel.lagupsssleman.Audio291858.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast name in this class is this prefix plus a suffix, so senders and
	 * receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.pelverel.lagupsssleman.Audio291858.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a PlaylistLoader wrapped around the playlist and stored in loader; on success
	 * it broadcasts PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the save starts, so onDestroy leaves this loader alone.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
						getActionPrefix() + 
						"broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Updates the field and synchronously commits the name under STATUS, so a readStatus call from
	 * another component sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
				this.getSharedPreferences(
						"com.pelverel.lagupsssleman.Audio291858.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends broadcast.ERROR with the current status name, so callers set the specific failure
	 * status first; the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				getActionPrefix() + 
				"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(
					"com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status, so any ContextWrapper such as an activity can
	 * query progress.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) 
				== PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) 
		|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here too, so during an expansion isLoading and isSaving both return true.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) 
		|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained in onCreate, before any intent is handled, so every broadcast path can use it.
		this.broadcastManager = 
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled on shutdown; otherwise a pending or running loader
		// is marked CANCELLED, where loadPlaylist and onHandleIntent can see it.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the current status.
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				// LOADING is persisted first, so isLoading is true for the whole job.
				this.setStatus(PlaylistStatus.LOADING);

				String filename = 
						intent.getStringExtra(
								"com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra(
						"com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (!(filename == null || "".equals(filename))) {

					Playlist playlist = this.loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading returns, through the flag, the loader
					// or the expander, and it takes precedence over any playlist returned.
					if (cancelled || 
							(this.loader != null 
							&& this.loader.isCancelled()) ||
							(this.expander != null &&
							this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(
										getActionPrefix() + 
										"broadcast.PLAYLIST_LOADED");
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful load.
								currentPlaylist = playlist;
								broadcast_intent.putExtra(
										"com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
								broadcast_intent.putExtra(
										"com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", 
										playlist.id);
								this.broadcastManager.sendBroadcast(broadcast_intent);
							}
						} else {
							// The STATUS extra carries whatever loadPlaylist left, such as STALE
							// or NOT_FOUND, so receivers can tell why nothing loaded.
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(
									getActionPrefix() + 
									"broadcast.PLAYLIST_NOT_LOADED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast_intent.putExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", this.status.name());
							broadcast_intent.putExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcast_intent);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the static current playlist and fails with ERROR_EXPANDING when
				// nothing has been loaded or set.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {

					final String playlistId = playlist.id;

					// The four extras are ids of string-array resources that are read from this
					// app's resources and handed to the expander.
					int filesResourceId =
							intent.getIntExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId =
							intent.getIntExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId =
							intent.getIntExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId =
							intent.getIntExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String resourcesFilename =
							intent.getStringExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off even when the flag is set.
					boolean saveAfterExpanding = 
							(!"".equals(resourcesFilename)) &&
							intent.getBooleanExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					// A CANCEL that arrived earlier aborts before any resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								Playlist.PlaylistExpander playlistExpander = this.expander;
								// The current playlist's description, genre, author and artwork
								// are copied onto the expander before expand and build produce the
								// new playlist.
								playlistExpander.description = playlist.description;
								playlistExpander.genre = playlist.genre;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								expandedPlaylist = 
										playlistExpander.expand(
												files, 
												titles, 
												descriptions, 
												trackTypes)
										.build();
							}
						}
					}

					// Cancellation during expansion takes precedence over a built playlist; a null
					// result without cancellation is reported as ERROR_EXPANDING.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(
									getActionPrefix() + 
									"broadcast.PLAYLIST_EXPANDED");
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and the optional save then writes it to resourcesFilename.
							currentPlaylist = expandedPlaylist;
							broadcast_intent.putExtra(
									"com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast_intent);
						}

						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, resourcesFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {

				// SAVE writes the static current playlist, so it needs an earlier LOAD, EXPAND or
				// setCurrentPlaylist; savePlaylist reports a missing playlist as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = 
						intent.getStringExtra(
								"com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, filename);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs intents one after another on its worker thread, so a queued CANCEL
		// would wait for the running job; catching it here on the main thread flags the loader and
		// expander in the middle of a job. The intent still goes to super, so it also reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels whatever is still pending
				// or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
