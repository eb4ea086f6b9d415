/*
 * Shows a playlist of audio tracks defined by resource arrays, drives playback through a bound
 * AudioService, and mirrors its state in a control bar with play/pause, previous/next, seek bar,
 * times and a title line. The playlist is either built directly in onCreate or loaded and expanded
 * by the Audio291847_PlaylistManager service, whose replies arrive as local broadcasts in
 * PlaylistManagerReceiver and are then handed to AudioService through applyPlaylist. Commands go
 * out as startService intents, and playback state comes back through AudioServiceReceiver
 * broadcasts plus a one-second progressUpdater poll. The fields playlist, audioService and
 * statusText are shared by all these paths. Receivers and the service binding are set up in
 * onStart and torn down in onStop, and shuffle and repeat modes are kept in SharedPreferences.
 * Context-menu sound actions pass through a write-settings step and then a storage-permission
 * step, carrying their request in pendingRequestType and pendingTrackIndex.
 */
package com.pelverel.lagupsssleman;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity tying the track list, the control bar and AudioService together; it also acts as the
 * adapter's click and context-menu listener.
 */
public class Audio291847 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean logEnabled = true;

	/**
	 * Station id used for share text; -1 means unset, and onCreate replaces it with
	 * StationNames.getDefaultStationId before any share action can read it.
	 */
	int sourceId = -1;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // AudioCacheServiceReceiver

	/**
	 * Receives AudioService broadcasts registered through LocalBroadcastManager in onStart. Every
	 * action is dropped unless the service currently holds this activity's playlist, so a
	 * different list playing elsewhere never alters these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// ignore broadcasts from audio controller, if another app/activity playing
				return;
			}
			// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
			// throws on null or on any other string.
			if ("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
				intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
				RecyclerView.Adapter adapter;
				switch (audioState) {
					// Preparing: shows the pause button, stops the paused-time blink and resets
					// position to zero before the new track's duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused: the play button returns and the current-time label starts blinking
					// through blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						// Playing goes through updatePlaybackViews so the seek bar max, total time
						// and the progressUpdater loop are set for the new track.
						updatePlaybackViews();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Blanks the title on stop unless it is null or already shows the no_track
						// text, so that placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every state change rebinds all rows, so per-row state drawn by PlaylistAdapter
				// follows the service.
				adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra uses the same units as AudioService.getDuration, which
				// updatePlaybackViews set as the seek bar max; a missing extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
				// Non-empty text is shown as given, except when the service is stopped and the
				// title currently shows something other than no_track; then it becomes blank.
				// Example: stopped, title "Song A", incoming "Song A" gives an empty title. Null
				// or empty text shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(
							getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED".equals(action)) {
				// Information purposes only.

			} else if ("com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)) {
				// The error message takes the title slot, which also updates statusText; a null
				// message leaves the title alone.
				String message = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	} // AudioServiceReceiver

	/**
	 * Background pass over the playlist that reconciles AudioCacheService's records with the files
	 * on disk and with what AudioService is playing. doInBackground returns whether any record
	 * changed, and onPostExecute then rebinds the list once. isCancelled is checked for each item,
	 * so onStop's cancel(true) ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; both doInBackground and onPostExecute dereference it
		 * without a null check.
		 */
		Audio291847 activity; // reference to the parent activity

		@Override
		protected final Object doInBackground(Object ... obj) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// When purgeUnkept is false, every exists test below is false. Each cached item is
				// then marked uncached, and each DOWNLOADED item is reset to NONE.
				boolean purgeUnkept = CacheSettings.isEnabled();
				boolean autoStopOnFail = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentPlaylist is true only when the service holds this same playlist.
					// Otherwise currentTrack is AudioItem.empty(), and the playing-track branches
					// further down are skipped through their currentPlaylist test.
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A record flagged cached keeps that flag only if its file still
								// exists under the cache service's path.
								if (cacheItem.cached) {
									boolean exists = purgeUnkept && activity.isCachedFile(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setItemCached(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = purgeUnkept && activity.isCachedFile(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setItemCached(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// state is read from the item fetched before the setItemCached and
								// setItemStatus calls above.
								CacheItem.CacheState state = cacheItem.state;
								// Re-queues entries still waiting in QUEUED when auto-download is
								// on, but only for cacheable, non-live items, the same test the
								// context menu applies before queueing.
								if (autoStopOnFail && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!currentPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark is stale when the item is not
									// the service's current track of this playlist, so it is
									// downgraded to STOPPED.
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused. A
							// stopped service leaves it as it is. This runs whether or not the uri
							// was already tracked.
							if (currentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected AudioService only the file-existence reconciliation
					// runs; no playback marks are set or cleared.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.cached) {
									boolean exists = purgeUnkept && activity.isCachedFile(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setItemCached(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = purgeUnkept && activity.isCachedFile(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setItemCached(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so the untyped AsyncTask can pass it to onPostExecute, which casts it back.
			return new Boolean(changed);
		}

		// can safely modify the GUI here
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rebinds the rows only if the task was not cancelled and at least one record changed,
			// so an unchanged pass costs no redraw.
			if (!isCancelled() && changed && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	} // CacheSyncTask


	/**
	 * Handles replies from Audio291847_PlaylistManager, registered in onStart for the five action
	 * strings below. LOADED and EXPANDED both fetch the result from the manager's static
	 * loaded-playlist slot rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public static final String PLAYLIST_LOADED = "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_SAVED = "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String PLAYLIST_EXPANDED = "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String ERROR = "com.pelverel.lagupsssleman.Audio291847.PlaylistManager.broadcast.ERROR";

		/**
		 * Extra holding a PlaylistStatus constant name, read only with the ERROR action.
		 */
		public static final String EXTRA_STATUS = "com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist yet
				// or holds the same list as the old one. Only then does the new list go to the
				// service below.
				boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// either saved or new playlist, keep repeat and shuffle mode,
				// but use new track data
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				// Static handoff slot filled by the manager; null means nothing usable was loaded
				// and the broadcast changes nothing.
				Playlist newPlaylist = Audio291847_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					// applyPlaylist runs before the adapter refresh so the service's current track
					// is carried into the new list's current index first.
					applyPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// LOADED persists straight away. The EXPANDED branch does not, because
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					// apply new playlist to current playing
					if (isCurrent) {
						// playerType is reset to 0 each time this activity hands the service a
						// playlist, matching the PLAYER_TYPE extra sent elsewhere.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackViews();
					// Restarts the blinking time label when the service turns out to be paused on
					// this list after the swap.
					if ((audioService != null)
							&& isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// through the manager; the reply comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();

			} else if (PLAYLIST_EXPANDED.equals(action)) {
				// Same swap as LOADED: isCurrent is taken before playlist changes, and the user's
				// stored repeat and shuffle modes override those of the expanded list.
				boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio291847_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode; // keep repeat mode
					playlist.playlistMode = playlistMode; // keep shuffle mode
					applyPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// apply new playlist to current playing
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner stops whether or not an expanded list was available.
				stopRefreshAnimation();

			} else if (PLAYLIST_SAVED.equals(action)) {
				// nothing to do here, just to eat the broadcast
			} else if (ERROR.equals(action)) {
				String statusText = intent.getStringExtra(EXTRA_STATUS);
				if (statusText != null) {
					// valueOf throws on any string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							// nothing to do here
							break;
						// Only an expansion error needs UI work, namely ending the refresh
						// spinner; load and save errors leave the current list in place.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action);
			}
		}
	} // SetRingtoneReceiver

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onDestroy; nearly every caller
	 * checks it for null because the binding is asynchronous.
	 */
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver setRingtoneReceiver = null;
	private PlaylistManagerReceiver playlistManagerReceiver = null;
	private LocalBroadcastManager localBroadcastManager = null;

	private CacheSyncTask cacheTask = null;

	// Saved activity state
	private View trackInfoView = null;
	int trackInfoScrollY = 0;
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;

	/**
	 * Track whose metadata is being fetched. onPrepareDialog reads it to start the fetch, and it
	 * survives recreation as a parcelable in the saved state.
	 */
	AudioItem pendingTrackItem = null;

	MetadataTask trackInfoTask = null;
	/**
	 * Compared by isDifferentFromLastHtml to decide whether a live stream's metadata must be
	 * fetched again; kept across recreation in the saved state.
	 */
	volatile String lastHtml = null;

	/**
	 * True when the resource-defined track list needs expanding by the manager; it switches
	 * between the load/expand path and the direct build in onCreate, and gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retaining = false;
	private boolean cacheServiceBound = false;
	/**
	 * Pending sound request: the menu group (ringtone, notification or alarm) and the track index,
	 * held across the settings screen and the permission dialog. -1 means none, and every exit
	 * path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index passed with the AutoPlayTrack intent extra, -1 when absent. It is consumed once,
	 * by whichever of onServiceConnected or refreshPlaylistAdapter runs with a connected service.
	 */
	private int autoPlayTrack = -1;

	private int toolbarColor;

	// UI controls
	protected RecyclerView playlistView = null;
	protected LinearLayoutManager layoutManager = null;

	/**
	 * Records a spinner request made before the options menu created refreshItem;
	 * onCreateOptionsMenu starts the spinner when it sees this flag.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * Last text given to setTrackTitle, kept even while the view is missing. Several checks
	 * compare it to the no_track string, and it is saved with the instance state.
	 */
	private String statusText;
	private boolean needRefresh;

	boolean trackInfoShowing = false;
	/**
	 * Playlist shown by the list. After onServiceConnected it may be the very instance the service
	 * holds, so index changes on one are seen by both.
	 */
	private Playlist playlist = null;
	private AudioCacheController pendingLoader = null;
	private SeekBar seekBar = null;
	private TextView trackTitleView = null;
	private TextView timeCurrentView = null;
	private TextView timeTotalView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;

	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
	 * before the connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInToolbar = true;

	// blinking current time while paused
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there; dialogs
	 * are shown and removed through it from metadata callbacks.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// builds the context menu for a track
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// The group id encodes the action and the item id the track index; onContextItemSelected
		// reads both back. Nothing is added for an invalid index, and the track-info entry needs a
		// non-null item.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is offered only on devices whose TelephonyManager reports a
				// phone type, or where no manager is available.
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The service instance comes from the binder's serviceReference; the checks below
			// tolerate it being null.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			// Views are refreshed first so controls show the service's state even when no playlist
			// exists yet.
			updatePlaybackViews();
			if ((audioService != null)
					&& isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Load audioService playlist
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// Auto-play may start only when the service is stopped, or paused on a different
				// list. Example: paused on this same playlist, so canAutoPlay is false and the
				// user's paused position is kept. It is read before the playlists are synced
				// below.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(p));
				if (p != null && p.size() != 0) {
					// When the service already holds a non-empty copy of the same playlist, that
					// copy is adopted so its current index and state win over the one rebuilt
					// here.
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 0;
						audioService.setResumeRequested(false);
						PlaylistAdapter pa = (PlaylistAdapter)playlistView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(p);
						}
					}
				} else {
					// The service has no list or an empty one, so it is given this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumeRequested(false);
				}
				// autoplay by intent or passed autoplay flag
				if (autoPlayTrack >= 0) {
					// An explicit track from the intent takes precedence over auto-playing track
					// 0.
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					// Both auto-play flags are cleared whether or not playback started, so a later
					// reconnect does not start playback again.
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayFirst = false;
				}
			}

			// Shuffle and repeat icons are refreshed here because the modes may now come from the
			// service's playlist.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect the service is pointed at the active cache file
	 * before this activity's own cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio291847_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Dropping pendingLoader together with the bound flag leaves no loader tied to the
			// lost service.
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Each run flips the current-time label between visible and invisible. stopBlinking forces it
	 * back to VISIBLE so a stop never leaves it hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private AudioCacheService audioCacheService;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Transport buttons, plus the shuffle and repeat indicators, all route through this one
		// listener registered in onCreate.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service first, so pressing play takes
					// over from whatever list the service held.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {
				// When the service plays this list, previous and next are forwarded to it.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// If AudioService is currently playing that, go to next track
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; setPlaylistMode persists the
				// choice and shows the toast text.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Polls the service for position once per 1000 ms. It reposts itself only while the service is
	 * playing, so a pause or stop ends the loop until updatePlaybackViews posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The repost is tied to the seek bar, so the loop needs a live seekBar to keep
					// running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set-up order: the controls stub is inflated and buttons wired, the list view is created,
		// saved state is restored, the intent is read, and only then is the playlist built or
		// requested.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio291847_activity_title);

		// Onscreen buttons
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music_controls stub is replaced by the music_controls layout; the controls area is
		// hidden if inflation yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already cached, and updatePlayPauseButtons repeats
		// the lookup later if they are still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// playlistView is assumed present in the layout; later code calls getAdapter on it without
		// a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (sourceId == -1) {
			sourceId = StationNames.getDefaultStationId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// trackInfoPending is true when the info dialog was showing or a metadata fetch was in
			// flight; it forces the age limit to 0 below.
			trackInfoPending = trackInfoShowing;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The refresh-spinner and refresh-item flags are restored so a recreated activity
			// keeps its menu state.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			trackInfoPending = false;
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				// AutoPlayTrack is read only on first creation, so a configuration change does not
				// trigger auto-play again.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track applies only to a fresh launch that did not come from the
		// notification.
		autoPlayFirst = (savedInstanceState == null) && !fromNotification;
		// When the manager is idle, the list is either requested (expandable) or built
		// synchronously here. When it is busy, its reply is awaited through
		// PlaylistManagerReceiver after onStart registers it.
		if (!Audio291847_PlaylistManager.isLoadingOrExpanding(this)) {
			// no backup playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio291847_track_types,
					R.array.Audio291847_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 1000*60*60*24 = 86,400,000 ms, one day; the int product fits and is widened to
				// long.
				long maxAge = 1000 * 60 * 60 * 24;
				// With track info pending, an age limit of 0 is sent instead of one day.
				if (trackInfoShowing || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				// Non-expandable playlists are built straight from the resource arrays. The id
				// must match the one in expandPlaylist, so isSamePlaylist treats both builds as the
				// same list.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.cacheKey = "Audio291847/playlist_774842_495624_291847";
				pe = pe.fromResources(this,
						R.array.Audio291847_track_files,
						R.array.Audio291847_track_titles,
						R.array.Audio291847_track_descriptions,
						R.array.Audio291847_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.playlistMode = getPlaylistMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = this.getClass().getName();
				playlist = pe.build();
				refreshPlaylistAdapter();
			}
		} else {
			// already expanded or saved, just reload
			if (savedInstanceState == null) {
				// A recreated activity keeps the restored playlistExpandable and needRefresh
				// values; only a fresh start recomputes them from the resource arrays.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio291847_track_types,
						R.array.Audio291847_track_files);
				needRefresh = playlistExpandable;
			}
			// Shows the spinner while the manager is still expanding; the refresh item may not
			// exist yet, in which case refreshPending carries the request.
			if (Audio291847_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Color.WHITE makes applyThemeColors derive the control colours from the toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its own icon when shareInToolbar is set;
		// otherwise it is removed from the menu.
		if (shareInToolbar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for lists that can be re-expanded. Keeping refreshItem lets
		// start/stopRefreshAnimation expand and collapse its action view.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Honours a spinner request made before this menu existed.
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running metadata fetch and clears the pending item and service reference
		// before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the track index set in onCreateContextMenu. -1 marks an item not
		// built there, which goes to super.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// The group ids match those used in onCreateContextMenu; any other group goes to super.
		switch (item.getGroupId()) {
			case Audio291847.CONTEXT_MENU_GROUP_ID_PLAY:
			case Audio291847.CONTEXT_MENU_GROUP_ID_PLAY_FROM_BEGINNING:
				playTrackAt(trackIndex);
				break;

			case Audio291847.CONTEXT_MENU_GROUP_ID_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Sound actions need WRITE_SETTINGS first. Without it, requestWriteSettings
					// stores the request and resumes it from onActivityResult; with it, the flow
					// moves on to the storage-permission step.
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_GROUP_ID_RINGTONE, trackIndex);
					}
				}
				return true;
			case Audio291847.CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, trackIndex);
					}
				}
				return true;
			case Audio291847.CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettings(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, trackIndex);
					}
				}
				return true;
			case Audio291847.CONTEXT_MENU_GROUP_ID_SHARE:
				if (shareMenuEnabled) {
					// The share text is built from the track's title, artist, album, year and, for
					// remote items, its uri; an empty result falls back to the station name.
					Intent intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(trackIndex);
						if (ai != null) {
							String text = getListeningToText(ai);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			case Audio291847.CONTEXT_MENU_GROUP_ID_TRACK_INFO: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						ai.type.isLiveStream();
						// Storing the item before showDialog matters: onPrepareDialog for the
						// progress dialog reads pendingTrackItem to choose and start the metadata
						// task.
						pendingTrackItem = ai;
						showDialog(DIALOG_METADATA_PROGRESS);
					}
				}
				return true;
			}

			case Audio291847.CONTEXT_MENU_GROUP_ID_PAUSE:
				// Pause and stop apply only when the service plays this playlist and the chosen
				// row is its current track; otherwise the menu action does nothing.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 0;
					audioService.setResumeRequested(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;

			case Audio291847.CONTEXT_MENU_GROUP_ID_STOP:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 0;
					audioService.setResumeRequested(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;

			case Audio291847.CONTEXT_MENU_GROUP_ID_REWIND:
				// Rewind seeks the service to 0 when the row is the current track, and resets the
				// cache service's stored progress for that uri in either case; rows are redrawn
				// only if something was reset.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 0;
						audioService.setResumeRequested(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						handled = true;
					} else {
						// no service
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							handled = true;
						}
					}
					if (handled) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			case Audio291847.CONTEXT_MENU_GROUP_ID_CACHE: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						// Download is refused for items that are not cacheable or are live
						// streams, silently consuming the menu event.
						boolean allowed = ai.isCacheable() && !ai.type.isLiveStream();
						if (allowed) {
							// With a bound cache service the download is queued directly;
							// otherwise a DOWNLOAD intent starts the service with autoplay off.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(ai.uri);
								return true;
							}

							// mediaplayer cache
							Intent startIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", ai.uri);
							startIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
							startService(startIntent);
							return true;
						}
					}
				}
				return true;
			}

			case Audio291847.CONTEXT_MENU_GROUP_ID_AUTOPLAY: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						boolean allowed = ai.isCacheable() && !ai.type.isLiveStream();
						if (allowed) {
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// two queued auto-plays do not collapse into one PendingIntent with
							// replaced extras.
							int autoPlayRequestCode = IdGenerator.next();
							Playlist p = playlist;
							String title = ai.title;

							Intent intent;
							// The PLAY intent is fired later, when the download finishes. It names
							// the track index, playlist id and the manager's prefs prefix so the
							// service can find the list.
							intent = new Intent("com.pelverel.lagupsssleman.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
							if (p != null) {
								intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID", p.id);
							}
							intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX", Audio291847_PlaylistManager.getPrefsName());
							if ((title != null) && !title.isEmpty()) {
								intent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", title);
							}
							// A nested PendingIntent that reloads the saved playlist file travels
							// with the play request.
							Intent loadIntent = Audio291847_PlaylistManager.createLoadIntent(this, PlaylistManager_Filename);
							intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);
							if (autoPlayIntent != null) {
								// The auto-play intent goes either to the bound cache service's
								// download call or inside a DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null) {
									audioCacheService.download(ai.uri, false, true, autoPlayIntent);
								} else {
									// mediaplayer cache and autoplay
									Intent cacheIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", ai.uri);
									cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheIntent);
								}
								// Only this successful path breaks out of the switch and reaches
								// the code after it; every other branch returns directly.
								break;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				return true;
			}

			case Audio291847.CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						// Cancel needs a bound cache service; without one the action silently does
						// nothing.
						audioCacheService.cancelDownload(ai.uri);
						return true;
					}
				}
				return true;
			}

			case Audio291847.CONTEXT_MENU_GROUP_ID_DELETE: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(trackIndex);
					if (ai != null) {
						// Delete goes through the bound cache service when present, otherwise
						// through a DELETE intent carrying the item's uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(ai.uri);
							return true;
						}

						// mediaplayer cache
						Intent deleteIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", ai.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This entry always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Scroll position and player state are saved before re-expanding, since the
				// expanded list replaces the current one.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String text = "";
				// Share prefers the service's now-playing text when it has a prepared track,
				// skipping empty text and the no_track placeholder, and appends the uri for remote
				// items.
				if ((audioService != null) && audioService.isPrepared()) {
					// use class title
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					// add URL if not a local file
					AudioItem ai = audioService.getCurrentItem();
					if ((ai != null) && ai.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += ai.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Without a prepared service the local current item is described, if the
					// playlist has one.
					text = getListeningToText(playlist.getCurrentItem());
				}
				// Whatever path produced nothing falls back to the station name for sourceId.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(Audio291847.this, sourceId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Scroll position, player state and current index are written each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final Context context = this;
		switch (id) {
			// Managed dialogs are built once and reused; onPrepareDialog refills them each time
			// they are shown.
			case DIALOG_METADATA_PROGRESS: {
				ProgressDialog pd = new ProgressDialog(context);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next request builds a
				// fresh one rather than reusing this cached instance.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_METADATA_PROGRESS);
						}
					}
				});
				dialog = pd;
				break;
			}

			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(context);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(context)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear trackInfoShowing, which gates both
								// filling the dialog and saving its scroll offset.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Filling is skipped unless showTrackInfo set the showing flag, so a stale dialog
				// is not refilled.
				if (!trackInfoShowing || (trackInfoView == null)) {
					return;
				}

				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows track_has_no_title instead.
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together when its value is
				// non-empty and all hidden otherwise; artist, album, year, Shoutcast and
				// description follow the same rule.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView sv = scrollView;
							// Scrolling is posted so it runs after the new text has been laid out;
							// scrolling earlier could clamp the offset to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_METADATA_PROGRESS: {
				final AudioItem ai = pendingTrackItem;
				// With nothing pending the dialog closes itself on the next handler turn rather
				// than inside this preparation callback.
				if (ai == null) {
					// If we didn't have a pending item, don't do anything
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_METADATA_PROGRESS);
							}
						});
					}
				} else {
					// Live streams fetch stream metadata, assets read through an
					// AssetFileDescriptor, and other items are read as local files.
					if (ai.type.isLiveStream()) {
						// online - icy stream info
						if (isDifferentFromLastHtml(ai.uri)) {
							// A live stream is queried only when its uri differs from lastHtml;
							// otherwise the dialog opens with empty track data.
							pendingTrackItem = ai;
							MetadataTask.Listener listener = new MetadataTask.Listener() {
								@Override
								public void onTrackData(TrackData trackData) {
									showTrackInfo(ai, trackData);
								}
							};
							// The task is kept in trackInfoTask so cancel and onDestroy can stop
							// it; its listener ends in showTrackInfo.
							StreamMetadataTask task = new StreamMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{ai.uri});
						} else {
							showTrackInfo(ai, TrackData.empty());
						}

					} else {
						pendingTrackItem = ai;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onTrackData(TrackData trackData) {
								showTrackInfo(ai, trackData);
							}
						};
						if (ai.isAsset()) {
							// local asset
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String fileName = ai.uri;
								// Asset paths are prefixed with the playlist's folder when one is
								// set; for example folder "audio" and uri "a.mp3" give
								// "audio/a.mp3".
								String audioFolderName = playlist.folder;
								if (audioFolderName != null && !"".equals(audioFolderName)) {
									fileName = audioFolderName + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the pending state is cleared and
								// the progress dialog is removed on the next handler turn.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_METADATA_PROGRESS);
										}
									});
								}
							}
						} else {
							// local file
							LocalMetadataTask task = new LocalMetadataTask(listener);
							// Local files pass their uri to LocalMetadataTask.
							trackInfoTask = task;
							task.execute(new String[]{ai.uri});
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked entry in each submenu is set from the stored modes every time the
				// menu opens.
				int id = (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the context-menu group id that setSoundWithPermission passed to
		// requestPermissions, which selects the sound type.
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_ID_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// The track comes from pendingTrackIndex, stored before the system permission
					// dialog was shown.
					int trackIndex = pendingTrackIndex;
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					int trackIndex = pendingTrackIndex;
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ID_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					int trackIndex = pendingTrackIndex;
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every outcome, granted, denied or unknown.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are re-checked on restart: EXPANDED re-runs expansion, SAVED
		// reloads if the saved copy is older than a day.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio291847_PlaylistManager.readStatus(this);
			// Returning here skips the stale-check load, since expansion will replace the list
			// anyway.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is captured only while the info dialog is showing; otherwise the
		// previous value is saved.
		if (trackInfoShowing && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The preferred player type is read every time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens at most once per start; BIND_AUTO_CREATE creates the service if needed,
		// and onStop unbinds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pelverel.lagupsssleman.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
			// The START action and PLAYER_TYPE 0 are carried by the bind intent.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Receivers use LocalBroadcastManager, so only broadcasts sent within this app's process
		// reach them. Each is created once per start and unregistered in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Register receiver with Action and Category
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");

			// Register additional actions
			intentFilter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");

			// Register additional categories
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				// Register receiver with Action and Category
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PlaylistManagerReceiver.PLAYLIST_LOADED);
			intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
			intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED);
			intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED);
			intentFilter.addAction(PlaylistManagerReceiver.ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new broadcast receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				// Register receiver with Action and Category
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so the controls first show the idle state until
		// onServiceConnected refreshes them.
		updatePlaybackViews();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable lists are saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio291847_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stops any cache reconciliation pass so it does not touch the activity after it is
		// hidden.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whether the connection completed or is still pending, then clears both flags so
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes the next use look them up again after the activity returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// A white background is ignored; any other swatch colour tints the control bar behind the
		// buttons.
		if (background != Color.WHITE) {
			toolbarColor = background;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// The foreground colour is passed on, where Color.WHITE means derive it from the toolbar
		// theme.
		applyThemeColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices from the adapter mean no row and are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291847_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service resolves.
	 */
	private boolean isCachedFile(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName))).exists();
	}

	/**
	 * A null url is treated as unchanged, so no fetch starts for it.
	 */
	private boolean isDifferentFromLastHtml(String urlString) {
		return (urlString != null) && !urlString.equals(lastHtml);
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package, and the answer arrives in onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system screen where the user grants this app
								// permission to modify system settings.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.pelverel.lagupsssleman"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							default: {
								// do nothing and get out of dialog
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// do nothing and get out of dialog
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// On return the grant is checked again. If allowed, the stored request moves on to the
			// storage-permission step; otherwise it is dropped.
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setSoundWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// Storage permission is checked next. When Android asks for a rationale, a confirm dialog
		// comes first and OK requests the permission; otherwise the request is made directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// again if the user agrees.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestType doubles as the permission request
										// code, which onRequestPermissionsResult maps back to a
										// sound type.
										ActivityCompat.requestPermissions(Audio291847.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									}
									default: {
										// do nothing and get out of dialog
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// do nothing and get out of dialog
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}

		} else {
		// Permission is already held, so the sound is set at once and the pending request cleared.
		switch (requestType) {
			case CONTEXT_MENU_GROUP_ID_ALARM_SOUND: {
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND: {
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case CONTEXT_MENU_GROUP_ID_RINGTONE: {
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
		}
	}

	private void setRingtoneFromTrack(int trackIndex, int type) {
		// External storage must be mounted; otherwise the user sees a message naming the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// Live streams cannot become a sound, and a ringtone is refused on devices
					// without telephony.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item, its folder and the sound type are handed to
						// SetRingtoneService; its result broadcasts reach SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by this activity have labels; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291847.PlaylistManager.action.LOAD", null, this, Audio291847_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", PlaylistManager_Filename);
		// The age limit is in milliseconds; the manager answers with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony, so the ringtone entry stays
		// available.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			// Without a menu item yet, the request is remembered for onCreateOptionsMenu.
			refreshPending = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a pending start request is cancelled too.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	private void applyTrackData(AudioItem ai, TrackData trackData) {
		// Null, or the very instance returned by TrackData.empty() (compared by reference), means
		// no stream data: the title is the item's own, and the Shoutcast section is blank and
		// therefore hidden.
		if ((trackData == null) || (trackData == TrackData.empty())) {
			// not icy stream and not downloadable track
			trackInfoTitle = ai.title;
			trackInfoShoutcast = "";
		} else {
			String eol = System.getProperty("line.separator");

			// The song title is appended after two line separators; for example "Radio One", then
			// a blank line, then "Song A".
			trackInfoTitle = trackData.getSongTitle().length() > 0 ? ai.title + eol + eol + trackData.getSongTitle() : ai.title;

			StringBuilder sb = new StringBuilder();
			// Five lines of stream statistics: status, current and unique listeners, peak, maximum
			// and bitrate.
			sb.append(getString((trackData.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
			sb.append(getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners)).append(eol);
			sb.append(getString(R.string.metadata_peak_listeners, trackData.peakListeners)).append(eol);
			sb.append(getString(R.string.metadata_max_listeners, trackData.maxListeners)).append(eol);
			sb.append(getString(R.string.metadata_bitrate, trackData.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		// Artist, album and year are always blanked here, so their sections are hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = ai.description;
	}

	private void showTrackInfo(final AudioItem ai, final TrackData trackData) {
		// The pending state is cleared at once, possibly off the UI thread; all dialog work is
		// posted to handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA_PROGRESS);
					applyTrackData(ai, trackData);
					trackInfoScrollY = 0;
					// The showing flag must be set before showDialog, because onPrepareDialog
					// fills the views only while it is true.
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(ai.uri);
				}
			});
		}
	}

	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toast) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			// Choosing SHUFFLE reshuffles the local list each time and redraws the rows.
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
				if (playlistView.getAdapter() != null) playlistView.getAdapter().notifyDataSetChanged();
			}
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				// The service's list is shuffled separately only when its order differs from the
				// local list's; when both orders already match it is left alone.
				boolean isCurrent = (playlist != null) && (p.hasSameOrder(playlist));
				if (!isCurrent) {
					p.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);

		// The mode is saved under PREF_PlaylistMode so getPlaylistMode returns it after restarts.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PlaylistMode, playlistMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			// SHUFFLE keeps the current drawable and tints it with activeColor; every other mode
			// resets the drawable with inactiveColor.
			switch (playlistMode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			switch (repeatMode) {
				case OFF:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the
					// plain repeat drawable.
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The mode goes to the service, the local list, the icon and the preferences, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_RepeatMode, repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * One click listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	private void applyPlaylist(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			// With the service on another list, the index is left alone. With an equal list
			// nothing changes. With the same list in a new form, the service's current track is
			// located in the new list.
			Playlist wasPlaying = audioService.getPlaylist();
			if (wasPlaying != null) {
				Playlist.prepare();
				// unless it is the very same playlist, maintain track index
				if (!wasPlaying.isEqualTo(this.playlist)) {
					// A service playing an unrelated playlist is not given this list.
					if (!wasPlaying.isSamePlaylist(playlist)) {
						return;
					}
					// The service's current item is searched first by item identity, then by uri.
					// If neither matches, the index stays unchanged.
					int trackIndex = -1;
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						// look in new playlist
						trackIndex = playlist.indexOf(ai);
						if (trackIndex == -1) {
							// try locating by filename
							trackIndex = playlist.indexOfUri(ai.uri);
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The new list inherits the service's player state so savePlaybackState records
				// it.
				playlist.playerState = audioService.getState();
			}
			// Reached when the service had no list, an equal one, or the same playlist; in all
			// three cases it now gets the new list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	private void updatePlaybackViews() {
		// The seek bar is looked up on every call, since onStop nulls the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service holds this playlist; otherwise everything
			// resets to the idle look.
			if ((audioService != null) && isPlayingPlaylist()) {

				seekBar.setEnabled(true);
				// If it's prepared, update UI
				if (audioService.isPrepared()) {
					// The seek bar max is the track duration, so positions from the service and
					// from broadcasts map straight to progress.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or it still
					// reads no_track, so an error message in the title is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					position = audioService.getDuration();
					timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
					setTotalTimeText(timeText);
					// Starts a progressUpdater chain when playing; that chain stops itself when
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}
				// User drags seek only when the service plays this list; the time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// apply only if it's current service
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Idle state: disabled seek bar at zero, play button visible, times 0:00, title
				// no_track, time label visible, rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when playing and the service holds this playlist; exactly
		// one of the two buttons is visible.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColors(int foreground) {
		// With the white sentinel, activeColor is the theme's foreground only if the toolbar_theme
		// attribute resolves; otherwise it keeps its previous value.
		if (foreground == Color.WHITE) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				Context swatch = ThemeUtils.wrapTheme(this, attr);
				foreground = ThemeUtils.getForegroundColor(swatch);
				activeColor = foreground;
			}
		} else {
			activeColor = foreground;
		}
		// inactiveColor defaults to activeColor and is replaced by the theme's derived inactive
		// colour when the attribute resolves.
		inactiveColor = activeColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			Context swatch = ThemeUtils.wrapTheme(this, attr);
			inactiveColor = ThemeUtils.getInactiveColor(swatch, activeColor);
		}

		// Transport controls and time labels get activeColor. Shuffle and repeat start inactive,
		// and updateShuffleIcon and updateRepeatIcon retint them later.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION (nothing fully visible) is saved
			// as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			// This uses the activity-private preference file, separate from the PREFS_NAME file
			// that holds the modes; refreshPlaylistAdapter reads listIndex back.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				// Blinking stops only once the time view has been found; the label is forced
				// visible so a stop mid-blink never hides it.
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The time view is looked up lazily and cached; the setter does nothing while it is absent.
	 */
	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Central test used throughout: the service is connected and its playlist is the same as the
	 * one shown.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText is updated even when the title view is missing, so saved state and no_track
	 * checks see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void playTrackAt(int trackIndex) {
		// set playlist index
		if (playlist != null) {
			// The local index moves first, even if playback cannot start below.
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is read through the adapter; playback starts only if that item exists and the
		// service is connected.
		PlaylistAdapter pa = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem selectedItem = (pa != null) ? (AudioItem) pa.getItem(trackIndex) : null;
		if ((selectedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResumeRequested(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio291847.this, audioService.getClass());
			intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the title view is looked up again on the next update.
			trackTitleView = null;
			// When not bound, the play intent also binds, and onServiceConnected refreshes the
			// views; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackViews();
			}
		}
	}

	private void expandPlaylist() {
		// make and start expander request
		Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291847.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291847_PlaylistManager.class);
		// The seed playlist carries only the cache key, source, modes and owner, without
		// fromResources. The track arrays travel as resource ids in the intent, and the result
		// returns as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.cacheKey = "Audio291847/playlist_774842_495624_291847";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.playlistMode = getPlaylistMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = getClass().getName();
		// The seed goes through the manager's static slot before the EXPAND intent starts the
		// service.
		Audio291847_PlaylistManager.setLoadedPlaylist(pe.build());
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291847_track_files);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291847_track_titles);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291847_track_descriptions);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291847_track_types);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", PlaylistManager_Filename);
		// The manager saves after expanding, which is why the EXPANDED receiver branch does not
		// save.
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once with this activity as its click and context-menu listener;
		// later calls only swap its playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291847));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll row is restored each time the list is refreshed.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play runs here only if the service is already connected; otherwise
		// onServiceConnected does it. Example: autoPlayTrack 3 and service stopped, so track 3
		// plays and both flags clear.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no explicit track and no first-track request, the flags are left untouched.
				if (!autoPlayFirst) {
					return;
				}
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291847.PlaylistManager.action.SAVE", null, this, Audio291847_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", PlaylistManager_Filename);
		// The manager saves whatever list sits in its static slot, so the slot is set just before
		// the SAVE intent.
		Audio291847_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Named preference file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// A missing entry defaults to OFF; a stored string that is not a RepeatMode name makes
		// valueOf throw.
		Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_RepeatMode, Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup for shuffle: SEQUENTIAL when absent, and valueOf throws on an unknown stored
	 * name.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode mode = (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PlaylistMode, Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends the uri for
	 * remote items and wraps the result in listening_to.
	 */
	private String getListeningToText(AudioItem ai) {
		String text = "";
		if (ai != null) {
			String title = ai.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// album only gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else
					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else
					if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (ai.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += ai.uri;
				}
				text = title;
			} else {
				// Without a title the uri itself is used, and an empty or null uri leaves the text
				// empty.
				String fileName = ai.uri;
				if ((fileName != null) && (fileName.length() > 0)) {
					text = ai.uri;
				}
			}
		}
		// A null item still returns listening_to with an empty argument, so the result is never
		// empty.
		String s = getString(R.string.listening_to, text);
		return s;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick successive mode changes replace the shown text instead
			// of queueing messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime check exists, so write access is reported as available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check if we have Write Settings capability
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The dialog ids are the keys used with showDialog, removeDialog and onCreateDialog.
	 */
	private static final int DIALOG_METADATA_PROGRESS = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The request code under which the system write-settings screen returns to onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Context-menu group ids; 1, 2, 3, 4 and 6 match the literals in onCreateContextMenu, and 1 to
	 * 3 also serve as permission request codes.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_AUTOPLAY = 11;
	private static final int CONTEXT_MENU_GROUP_ID_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_FROM_BEGINNING = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
	private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	/**
	 * Name of the preference file that stores shuffle and repeat modes.
	 */
	private static final String PREFS_NAME = "com.pelverel.lagupsssleman.AudioActivity";
	/**
	 * The playlist file the manager loads, saves and expands into; it is also used in the
	 * auto-play reload intent.
	 */
	private static final String PlaylistManager_Filename = "Audio291847_playlist.json";
	private static final String PREF_PlaylistMode = "PLAYLIST_MODE";
	private static final String PREF_RepeatMode = "REPEAT_MODE";

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
