/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences through setStatus, so other components can query it with readStatus and the
 * is* helpers. The static currentPlaylist links the actions: a successful LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it out. ACTION_CANCEL is handled earlier, in
 * onStartCommand on the main thread, by setting flags on this service and on the active loader or
 * expander; onHandleIntent checks them after its work returns.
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

/*
 * sebuah IntentService untuk mengatur Playlist
 * berupa loading playlist, expanding playlist, atau save playlist
 */
public class Audio291837_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so each broadcast in this
	 * class goes through the app-local LocalBroadcastManager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Read by broadcastError and by the not-loaded broadcast, so EXTRA_STATUS carries the last
	 * status reached.
	 */
	private volatile PlaylistStatus status;
	// Playlist terakhir yang di load
	private static Playlist currentPlaylist;
	/**
	 * Holds whichever loader is active, for loading or for saving, because savePlaylist replaces
	 * it; onDestroy and cancellation act on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. It is only ever
	 * set to true, so once a cancel arrives, later LOAD and EXPAND intents in the same service
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	static final String ACTION_LOAD = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.broadcast.ERROR";

	/**
	 * The extras use a different prefix from the actions and broadcasts, so getActionPrefix does
	 * not match them.
	 */
	static final String EXTRA_STATUS = "com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.pelverel.lagupsssleman.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_PREFS = "com.pelverel.lagupsssleman.Audio291837.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in an int before widening. Used only when a LOAD
	 * intent carries no EXTRA_MAX_AGE.
	 */
	static final long DEFAULT_MAX_AGE = 1000*60*60*24;  // 24 jam
	
	/** Memberikan prefix dari aksi */
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant starts with this string.
		return "com.pelverel.lagupsssleman.Audio291837.PlaylistManager.";
	}
	
	/** Juga default constructor */
	public Audio291837_PlaylistManager() {
		// Only the field starts as UNKNOWN; the stored preference keeps its earlier value until
		// the first setStatus.
		super("Audio291837_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio291837_PlaylistManager.ACTION_LOAD, null, context, Audio291837_PlaylistManager.class);
        intent.putExtra(Audio291837_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio291837_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * Kalo proses simpan playlist sedang berlangsung maka proses simpan
		 * tidak akan dibatalkan walaupun service sudah dimatikan
		 */
        if (this.status != PlaylistStatus.SAVING) {
            // The loader is left alone while SAVING, because during a save this field holds the
            // save loader.
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
		super.onDestroy();
	}
	
	/**
	 * Menangani ACTION_CANCEL langsung pada main thread, sebelum intent
	 * diteruskan ke {@link #onHandleIntent(Intent)} pada worker thread.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel only sets flags and stops the service; the running onHandleIntent notices it
        // after its current step returns.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and the ACTION_CANCEL branch of onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Memproses perintah yang diterima dari Audio291837_PlaylistManager.ACTION_LOAD,
	 * EXPAND, SAVE, atau CANCEL.
	 * 
	 * Pembatalan sifatnya best-effort, karena pembatalan dilakukan di
	 * {@link #onStartCommand(Intent, int, int)} sementara proses yang sudah
	 * berjalan mungkin tetap selesai.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				// A null or empty file name ends with ERROR_LOADING and an error broadcast,
				// without creating a loader.
				if (playlistFile != null && !"".equals(playlistFile)) {
					Playlist playlist = loadPlaylist(playlistFile, maxAgeMilliseconds);

					// Cancellation takes priority over the result. A playlist that did load is
					// discarded and currentPlaylist is left unchanged, although loadPlaylist has
					// already notified AudioService.
					if (this.cancelled
							|| (this.playlistFile != null && this.playlistFile
									.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else {
						if (playlist != null) {
							// Broadcast bahwa load sudah sukses
							Intent broadcastIntent = playlist == null ? null
									: new Intent();
							if (broadcastIntent != null) {
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on success, so a failed load leaves
								// the previous playlist for EXPAND and SAVE.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										playlistFile);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast bahwa load tidak sukses
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, also when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS,
									this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFile);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works only on the playlist left by an earlier successful LOAD or by
				// setCurrentPlaylist; without one it reports ERROR_EXPANDING with no extras.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					Playlist newPlaylist = null;
					// All four extras are passed to getStringArray as string-array resource ids.
					int fileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int summaries = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off. A missing name (null) still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFile)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// This check runs before any resource or expander work.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander keeps the old id and title; the next lines copy
							// genre, author, description and artwork, and the tracks come from the
							// four arrays.
							this.playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								String[] fileNamePatterns = resources.getStringArray(fileNames);
								String[] titlePatterns = resources.getStringArray(titles);
								String[] summaryPatterns = resources.getStringArray(summaries);
								String[] trackTypeValues = resources.getStringArray(types);

								// Salin atribut dari playlist lama
								this.playlistExpander.genre = playlist.genre;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.artwork = playlist.artwork;

								// Expand playlist
								newPlaylist = this.playlistExpander.expand(fileNamePatterns, titlePatterns, summaryPatterns, trackTypeValues).build();
							}
						}
					}
					// A cancelled expander wins over a built playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist from before the expansion, because
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast bahwa expand ini sukses
						Intent broadcastIntent = newPlaylist == null ? null
								: new Intent();
						if (broadcastIntent != null) {
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sendBroadcast, so a receiver that calls
							// getCurrentPlaylist gets the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}

						// Runs in the same worker call, so the status goes EXPANDED, then SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, savePlaylistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Penanganan ACTION_CANCEL tersedia di onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path. A loader that was cancelled without failing
	 * leaves the status at LOADING and returns null; onHandleIntent then reports
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;

		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Taken before load, so the time spent loading does not add to the playlist's age.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, fileName);

				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					// Cek utk playlist yang kadaluarsa
					long playlistAge = now - this.playlistFile.timestamp;
					if (maxAgeMilliseconds > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistFile.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist and a null or empty name are all reported the same way, as ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The wrapping loader is stored in playlistFile. Because the status is SAVING,
			// onDestroy will not cancel it.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, fileName);

				// SAVED is stored before the broadcast, so a receiver that calls readStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast Intent untuk mengindikasikan kalau sudah berhasil
				// di save
				Intent broadcastIntent = (playlist == null) ? null
						: new Intent();
				if (broadcastIntent != null) {
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
	 * string that is not an enum name; setStatus writes only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences status;
		PlaylistStatus result;

		result = PlaylistStatus.UNKNOWN;
		status = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (status != null && status.contains(STATUS)) {
			result = PlaylistStatus.valueOf(status.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * commit() writes synchronously on the worker thread, so the new status is readable through
	 * readStatus as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences statusContainer = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				MODE_PRIVATE);
		if (statusContainer != null) {
			SharedPreferences.Editor editor = statusContainer.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the field, and every caller sets the status just before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored preference, which outlives this service instance, not the in-memory
	 * field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// A playlist that is EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE will use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
