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

/**
 * PlaylistManager
 */
public class Audio291855_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcasts
	 * below use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A constructor is required, and must call the super IntentService(String) constructor
	 * with a name for the worker thread.
	 */
	public Audio291855_PlaylistManager() {
		super("Audio291855_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		// Action and broadcast names are this prefix plus a suffix. The preferences file uses the
		// prefix with its trailing dot removed.
		return "com.pelverel.lagupsssleman.Audio291855.PlaylistManager.";
	}

	/**
	 * Creates an intent for calling startService() to load a playlist.
	 * The playlist is loaded regardless of its age.
	 * @param context Context to use
	 * @param filename name of the playlist file
	 * @return an Intent object
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio291855_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the age check off. Without this extra, the LOAD handler uses a
		// one-day default.
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load playlist from filename.
	 * 
	 * If maxAgeMilliSecs is greater than 0, checks whether the saved playlist expired (age in 
	 * milliseconds is negative or older than maxAgeMilliSecs). If expired, return null with 
	 * PlaylistStatus STALE.
	 * 
	 * If maxAgeMilliSecs is 0, then this  playlist will be loaded and returned regardless of age.
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A failure sets ERROR_LOADING, and a cancel leaves the status to the
				// caller.
				if (loader.isCancelled()
				|| loader.hasFailed()) {
					// cancelled or failed
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				} else {
					if (maxAgeMilliSecs > 0) {
						// If filename is too old, return null.
						long age = now - loader.timestamp;
						// A negative age means the saved timestamp lies in the future, for example
						// after a clock change. That counts as stale too.
						if (age < 0L
						|| age > maxAgeMilliSecs) {
							// Unfortunately, filename is too old.
							setStatus(PlaylistStatus.STALE);
							// No broadcast here. The LOAD handler sends PLAYLIST_NOT_LOADED
							// carrying the STALE status.
							return null;
						}
					}

					playlist = loader.getPlaylist(this);

					newStatus = PlaylistStatus.FRESH;
					setStatus(newStatus);

					// AudioService hears of the playlist before the PLAYLIST_LOADED broadcast goes
					// out.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}

			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass. In the reverse order this
				// catch would not compile.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is persisted so static readers such as readStatus can see it from any context.
		// This name must match the one in readStatus.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 
														MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current by the time the
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
																getActionPrefix().substring(0, getActionPrefix().length() - 1), 
																MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// constant. Renaming PlaylistStatus values therefore breaks previously saved state.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus pmStatus = readStatus(wrapper);
		return pmStatus == PlaylistStatus.SAVING 
		|| pmStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus pmStatus = readStatus(wrapper);
		return pmStatus == PlaylistStatus.LOADING 
		|| pmStatus == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent playlistLoadErrorIntent = new Intent();
		playlistLoadErrorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		playlistLoadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current field value, so callers set the status before calling this.
		playlistLoadErrorIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			playlistLoadErrorIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			playlistLoadErrorIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(playlistLoadErrorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio291855_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save the specified playlist
	 * @param playlist
	 * @param saveFilename
	 */
	private void savePlaylist(Playlist playlist, String saveFilename) {
		// Stays the result for a null playlist, a null or empty filename, or a failed save.
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null
		&& saveFilename != null
		&& !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Save it
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast PLAYLIST_SAVED
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", saveFilename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				// Skips the error status and the error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(newStatus);
		// Broadcast ERROR
		broadcastError(saveFilename, null);
	}

	/**
	 * Actions that may be sent to this service via startService():
	 * 
	 * 	. LOAD - loads the playlist from {filename}, unless it is older than the given maximum age.
	 * 		Broadcasts the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED result.
	 * 
	 * 	. EXPAND - calls a PlaylistExpander to expand the current playlist with the given resource arrays,
	 * 		broadcasts the PLAYLIST_EXPANDED result, then saves the expanded playlist as {filename}
	 * 		if saveAfterExpanding==true.
	 * 
	 * 	. SAVE - saves the current playlist as {filename}.  On success, broadcasts a PLAYLIST_SAVED result.
	 * 
	 * 	. CANCEL - handled in onStartCommand().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist newPlaylist = null;
				String filename = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. createLoadIntent always passes 0
				// instead.
				long maxAgeMilliSecs = intent.getLongExtra(
															"com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", 
															86400000L);

				if (filename != null && !"".equals(filename)) {
					// Load playlist from filename
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the load because CANCEL is handled on the main thread and can
					// arrive while loading runs.
					if (cancelled 
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast ERROR
						broadcastError(filename, null);
						return;
					}

					if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Broadcast: PLAYLIST_LOADED
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							playlistLoadedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
							playlistLoadedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Broadcast: PLAYLIST_NOT_LOADED
						Intent playlistLoadErrorIntent = new Intent();
						playlistLoadErrorIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistLoadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						playlistLoadErrorIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS", status.name());
						playlistLoadErrorIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(playlistLoadErrorIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast ERROR
					broadcastError(filename, null);
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist:
				Playlist newPlaylist = null;
				// This local shadows the static field, so the assignment further down names the
				// class explicitly.
				Playlist currentPlaylist = Audio291855_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Savepoint
					String originalPlaylistId = currentPlaylist.id;
					// Try to expand it
					int filesResourceId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? 
													intent.getBooleanExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : 
													false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
																	currentPlaylist.id,
																	currentPlaylist.title);
							if (expander != null) {
								String[] tracks = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								expander.author = currentPlaylist.author;
								expander.genre = currentPlaylist.genre;
								newPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null
					&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;

					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast ERROR
						broadcastError(null, originalPlaylistId);
						return;

					}
					// Publish the newPlaylist
					setStatus(PlaylistStatus.EXPANDED);

					// Inform AudioService of the original playlist
					AudioService.onPlaylistExpanded(currentPlaylist);

					if (newPlaylist != null) {
						// Broadcast: PLAYLIST_EXPANDED
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Qualified because the local currentPlaylist hides the static field.
						Audio291855_PlaylistManager.currentPlaylist = newPlaylist;
						playlistExpandedIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding) {
						// Runs after PLAYLIST_EXPANDED is sent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again only when its arguments pass its check.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Audio291855_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Called when service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when destroying this service.
	 */
	@Override
	public void onDestroy() {
		// Loaders that are being used to save a Playlist are not cancelled.
		if (status !=  PlaylistStatus.SAVING 
		&& loader != null 
		&&(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
		&& (expander.isPending() || expander.isRunning())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles an intent having the action CANCEL right away, before it is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, instead of waiting behind the
			// work queued for onHandleIntent.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel ongoing loads, saves, or expansions
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
