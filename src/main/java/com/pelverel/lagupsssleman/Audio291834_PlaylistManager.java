package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelverel.lagupsssleman.Playlist.PlaylistExpander;
import com.pelverel.lagupsssleman.Playlist.PlaylistLoader;
import com.pelverel.lagupsssleman.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND or SAVE intent one at a time on the IntentService worker thread. Every
 * status change is also written to shared preferences, so the static query methods can read it
 * without a service instance.
 */
public class Audio291834_PlaylistManager extends IntentService
{
	//// Positive actions ////

	private static final String ACTION_LOAD_PREFIX = "com.pelverel.lagupsssleman.Audio291834.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_LOAD_PREFIX + "EXPAND";

	/**
	 * This prefix equals ACTION_LOAD_PREFIX and ACTION_NEGATIVE_PREFIX, so all actions share one
	 * namespace and each suffix must stay unique.
	 */
	private static final String ACTION_SAVE_PREFIX = "com.pelverel.lagupsssleman.Audio291834.PlaylistManager.action.";
	private static final String ACTION_SAVE = ACTION_SAVE_PREFIX + "SAVE";

	private static final String BROADCAST_PREFIX = "com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Prefix of the extras attached to the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.pelverel.lagupsssleman.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	//// Negative actions ////

	private static final String ACTION_NEGATIVE_PREFIX = "com.pelverel.lagupsssleman.Audio291834.PlaylistManager.action.";
	private static final String ACTION_CANCEL = ACTION_NEGATIVE_PREFIX + "CANCEL";

	private static final String PREFERENCES_NAME = "com.pelverel.lagupsssleman.Audio291834.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String DEFAULT_VALUE_NOT_AVAILABLE = "";

	/**
	 * 1000*60*60*24 = 86,400,000 ms, one day. It fits in an int, so the product cannot overflow.
	 * It applies only when an intent omits EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000*60*60*24;

	// Class-level variables internal to the service
	private volatile boolean cancelled;
	/**
	 * Replaced on every load or save. onStartCommand and onDestroy read it from the main thread to
	 * cancel the running operation.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// This is a "static" property that is available throughout this service (and possibly others) in this process
	// It is shared among the various invocations of this service and should provide an easy way to provide easy
	// access to the current playlist as needed.
	// Such a shared variable is potentially dangerous in case of a high number of concurrent invocations.
	private static Playlist currentPlaylist = null;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio291834_PlaylistManager()
	{
		super("Audio291834_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// Create an intent to trigger a load of a ready-to-go playlist
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio291834_PlaylistManager.class);
		// Set the actual filename of the playlist to load
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Set the maximum age in milliseconds of the playlist to support
		// A maximum age of zero accepts the playlist whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		// Keep the loaded playlist
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// We record immediately the time of attempting to load so we can
				// compute the real age of the data loaded
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// When cancelled, returns null and leaves the status at LOADING. The caller then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
					{
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					// The loader was cancelled or interrupted while running
					return playlist;
				}

				// Example: with a one-day limit, a file stamped 25 hours before the load began
				// gives age 90,000,000 > 86,400,000, so STALE. A timestamp in the future gives a
				// negative age and is also STALE.
				long age = now - loader.timestamp;
				if ((maxAgeInMilliseconds > 0) && ((age < 0) || (age > maxAgeInMilliseconds)))
				{
					// The playlist may be too old or even something is wrong with
					// file time stamps.
					updateStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// Passing it on to the current audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFERENCES_NAME + ".";
	}

	// This method is not thread-safe and it is left to the caller to achieve the degree of safety
	// needed if multiple threads can be involved.
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Nothing is written when the playlist or filename is missing. Only ERROR_SAVING and an
		// error broadcast result.
		if ((playlist == null) || (filename == null) || DEFAULT_VALUE_NOT_AVAILABLE.equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				// SAVED is reached only when save returns without an exception.
				updateStatus(PlaylistStatus.SAVED);
				{
					Intent intent = new Intent();
					intent.setAction(Audio291834_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the status field, so callers call updateStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isExpanding = status == PlaylistStatus.EXPANDING;
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled, so the save can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies. An explicit 0 accepts any age.
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ((filename == null) || DEFAULT_VALUE_NOT_AVAILABLE.equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Verify that we weren't cancelled before or during loading,
					// then verify that loader (if initialized) was not interrupted
					// for any reason, and finally, verify that the expander (if initialized)
					// didn't stop expanding for any reason.
					// If none of those was the case, proceed normally; otherwise
					// report the loading as cancelled.
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((this.expander == null) || !this.expander.isCancelled()))
					{
						// Null here means not found, stale or failed to load. The stored status
						// carries the reason in the NOT_LOADED broadcast.
						if (playlist != null)
						{
							{
								if (playlist != null)
								{
									Intent notificationIntent = new Intent();
									notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The playlist is published before the broadcast, so receivers
									// that call getCurrentPlaylist get the new one.
									currentPlaylist = playlist;
									notificationIntent.putExtra(EXTRA_FILENAME, filename);
									notificationIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
									broadcaster.sendBroadcast(notificationIntent);
								}
							}
						}
						else
						{
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notificationIntent.putExtra(EXTRA_STATUS, status.name());
							notificationIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notificationIntent);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Stored first, so isExpanding and the combined queries return true for the whole
				// expansion.
				updateStatus(PlaylistStatus.EXPANDING);

				// The current playlist is the template to expand from
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					// The id is kept for error broadcasts, because currentPlaylist may be replaced
					// below.
					final String playlistId = playlist.id;
					// All four resource ids must be supplied. A missing extra reads as 0.
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!DEFAULT_VALUE_NOT_AVAILABLE.equals(filename))? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false): false);
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								this.expander = new PlaylistExpander(playlist.id, playlist.title);
								if (this.expander != null)
								{
									String[] files = resources.getStringArray(playlistFilesResId);
									String[] titles = resources.getStringArray(playlistTitlesResId);
									String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
									String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
									this.expander.author = playlist.author;
									this.expander.description = playlist.description;
									this.expander.artwork = playlist.artwork;
									this.expander.genre = playlist.genre;
									expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (cancelledBeforeExpanding)
					{
						// Already reported as cancelled above
					}
					else if ((this.expander != null) && (this.expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							updateStatus(PlaylistStatus.EXPANDED);
							// Passing it on to the current audio service
							AudioService.onPlaylistExpanded(playlist);
							{
								if (expandedPlaylist != null)
								{
									Intent notificationIntent = new Intent();
									notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
									notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Replaced before broadcasting, so receivers read the expanded
									// playlist.
									currentPlaylist = expandedPlaylist;
									notificationIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
									broadcaster.sendBroadcast(notificationIntent);
								}
							}
							// Saving comes after the EXPANDED broadcast, so receivers hear about
							// the expansion before SAVED or the save error.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// savePlaylist may overwrite SAVING with ERROR_SAVING when there is no current
				// playlist or filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// IntentService queues intents for serial handling, so a cancel must act here on the
			// main thread to reach work already running.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
