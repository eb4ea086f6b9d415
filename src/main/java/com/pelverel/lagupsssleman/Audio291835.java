/*
 * Shows one playlist in a RecyclerView and drives playback by sending action intents to
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio291835_PlaylistManager. The manager's
 * result comes back through PlaylistManagerReceiver, which installs the list, syncs it into the
 * service and rebinds the adapter. Shuffle and repeat modes live in a named SharedPreferences file
 * and are copied onto both the activity's playlist and the service's. Context menu actions set
 * sounds after WRITE_SETTINGS and storage permission checks, share text, control cache downloads,
 * and open a track-info dialog that background metadata tasks fill in.
 */
package com.pelverel.lagupsssleman;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import com.pelverel.lagupsssleman.AudioService.PlaybackState;
import com.pelverel.lagupsssleman.CacheItem.CacheState;
import com.pelverel.lagupsssleman.Playlist.AdvanceReason;
import com.pelverel.lagupsssleman.Playlist.PlaylistExpander;
import com.pelverel.lagupsssleman.Playlist.PlaylistMode;
import com.pelverel.lagupsssleman.Playlist.PlaylistSource;
import com.pelverel.lagupsssleman.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio291835 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Created in onCreate. Many methods call recyclerView.getAdapter() without first checking
	 * recyclerView, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds -1 until onCreate fills it from StationNames.getDefaultStationId. Both share actions
	 * pass it to StationNames.getName to build fallback text when nothing describes the current
	 * track.
	 */
	int defaultColor = -1;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private static boolean defaultFlag = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshItem;
	private CacheSyncTask cacheTask;
	/**
	 * Set true as soon as bindService is called, before the connection arrives. onStart binds only
	 * when this and serviceBound are both false, which keeps one binding per start/stop cycle.
	 */
	private boolean serviceBinding;
	/**
	 * Set by onServiceConnected and cleared on disconnect or in onStop. audioService can stay
	 * non-null while this is false, and that is when playTrack binds again.
	 */
	private boolean serviceBound;
	private boolean cacheServiceBound;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * The activity's own list. onServiceConnected replaces it with the service's instance when
	 * isSamePlaylist matches, so both sides then share one current index and player state.
	 */
	private Playlist playlist;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. It decides whether
	 * onCreate goes through the playlist manager, whether onRestart reloads, and whether onStop
	 * saves the list.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	/**
	 * Keeps the refresh menu item in the options menu. It is saved and restored with instance
	 * state so a recreated activity keeps the same menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a refresh spinner that was requested before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem has been found.
	 */
	private boolean progressPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Uri compared by isDifferentFromLast when a live stream's info is requested. A match shows
	 * the dialog without fetching metadata. It is saved and restored under the bundle key used in
	 * onSaveInstanceState.
	 */
	volatile String lastUrl;
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) should be on screen. showTrackInfo sets it, the
	 * dialog's OK and cancel handlers clear it, and onPrepareDialog fills the view only while it
	 * is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
	 * re-applied by a post in onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The track* strings are the contents of the info dialog. showTrackInfo writes them,
	 * onPrepareDialog reads them, and they round-trip through the bundle so a restored dialog
	 * shows the same text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose metadata is being fetched for the progress dialog (id 3). It is non-null only
	 * while a request is pending, and onCreate treats its presence in saved state as a pending
	 * request.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it
	 * with interruption.
	 */
	MetadataTask infoTask;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission outcome, or
	 * -1 for none. Every outcome path sets it back to -1.
	 */
	private int pendingRequestCode;
	/**
	 * Holds the playlist position of the item chosen from the context menu, not a sound type.
	 * setAsRingtoneOrSound receives it as the position argument once permission is granted.
	 */
	private int pendingRequestType;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
	 * fresh create and consumed by whichever of onServiceConnected and refreshPlaylistAdapter
	 * first has both a playlist and a service.
	 */
	private int autoPlayTrackIndex;
	private int lastRotation;
	/**
	 * Replaced in every onStart from PodcastPreferences.getPlayerType. The constructor value only
	 * covers the time before that.
	 */
	private PlayerType streamType;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	private Toast toast;
	/**
	 * Tint for enabled controls and active mode indicators. inactiveColor tints indicators whose
	 * mode is off. applyToolbarColors derives both from the toolbar theme or from a palette
	 * swatch.
	 */
	private int activeColor;
	private int inactiveColor;
	private int toolbarColor;
	/**
	 * Only cleared here, when the cache service disconnects.
	 */
	private AudioCacheController pendingCallback;
	private boolean blinkVisible;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the activity.
	 * Metadata callbacks post dialog changes through it.
	 */
	private final Handler handler;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Views found lazily through findViewById and cached. onStop nulls seekBar, and playTrack and
	 * onStop null titleView, so those two are looked up again after a restart or track change.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Reconciles the cache service's record of each playlist item with the files on disk and, when
	 * the audio service is available, with the live playback state. doInBackground returns a
	 * Boolean telling whether any record changed, and onPostExecute refreshes the adapter only in
	 * that case. The activity field must be set before execute, because it is dereferenced without
	 * a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio291835 activity;

		/**
		 * Walks the playlist once. Cache records are corrected per tracked item, and the item the
		 * service is playing gets a STREAMING, PLAYING or PAUSED status. With no audio service
		 * only the file checks run. With no playlist or no cache service nothing runs and false is
		 * returned.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if(activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a toggle during the walk takes effect on
				// the next run.
				boolean storageAvailable = CacheSettings.isEnabled();
				boolean cachingEnabled = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is compared with
					// AudioItem.empty() instead of null, so the later isSameAs calls always get an
					// argument.
					AudioItem nowPlaying = playingPlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
					int i = 0;

					// Checking isCancelled on each item lets onStop's cancel(true) end the walk
					// between items.
					for(int count = activity.playlist.size(); i < count && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(nowPlaying);
							// Untracked items skip the cache-record fixes but still reach the
							// playback-status block further down.
							if(activity.cacheService.isTracked(uri)) {
								CacheItem cachedItem = activity.cacheService.getItem(uri);
								File cacheFile;
								boolean popLater;
								// A record marked cached whose file is gone is marked uncached.
								// With caching disabled cacheFile stays null, so every cached
								// record is cleared. The name popLater here only carries whether
								// the file exists.
								if(cachedItem.cached) {
									cacheFile = null;
									if(storageAvailable && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
										cacheFile = new File(activity.cacheService.getFilePath(cachedItem.fileName));
									}

									popLater = cacheFile != null && cacheFile.exists();
									if(!popLater) {
										activity.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if(cachedItem.state == CacheState.DOWNLOADED) {
									cacheFile = null;
									if(storageAvailable && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
										cacheFile = new File(activity.cacheService.getFilePath(cachedItem.fileName));
									}

									popLater = cacheFile != null && cacheFile.exists();
									if(popLater) {
										activity.cacheService.setItemCached(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}

									changed = true;
								}

								CacheState itemState = cachedItem.state;
								// A QUEUED item is resubmitted only when auto-download is on and
								// the item is cacheable and not a live stream. Otherwise a PLAYING
								// or STREAMING mark left on an item that is not the service's
								// current item is reset to STOPPED.
								if(cachingEnabled && itemState == CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING or PLAYING according to
							// isStreaming, or PAUSED when paused. A stopped current item keeps
							// whatever status it had.
							if(playingPlaylist && isCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
									}

									changed = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks above run. Playback statuses
					// are left untouched because there is nothing to compare them against.
					int index = 0;

					for(int count = activity.playlist.size(); index < count && !this.isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							if(activity.cacheService.isTracked(uri)) {
								CacheItem cachedItem = activity.cacheService.getItem(uri);
								if(cachedItem.cached) {
									File cacheFile = null;
									if(storageAvailable && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
										cacheFile = new File(activity.cacheService.getFilePath(cachedItem.fileName));
									}

									boolean cacheExists = cacheFile != null && cacheFile.exists();
									if(!cacheExists) {
										activity.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if(cachedItem.state == CacheState.DOWNLOADED) {
									File cacheFile = null;
									if(storageAvailable && activity.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
										cacheFile = new File(activity.cacheService.getFilePath(cachedItem.fileName));
									}

									boolean cacheExists = cacheFile != null && cacheFile.exists();
									if(cacheExists) {
										activity.cacheService.setItemCached(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread with the Boolean from doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Checks cancellation again, since onStop may cancel the task after the background
			// work has already finished.
			if(!this.isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * On connection this takes the service from the binder, refreshes the player UI and reconciles
	 * playlists. The service's non-empty matching list wins over the activity's. An empty or
	 * missing service list is replaced by the activity's. Any pending auto-play is then consumed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// audioService can still be null after this line, and the following checks allow for
			// that.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// The elapsed-time label blinks while this playlist is paused in the service, the same
			// state the Paused broadcast produces.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused && blinkHelper != null) {
				blinkHelper.start();
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// && binds tighter than ||, so auto-play is allowed when the service is stopped,
				// or is paused on a different playlist. Example: paused on this same list gives
				// false, so reopening the activity does not restart a paused track.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
				// A non-empty service list that differs from this one is left alone. Only a
				// matching list is adopted, or a null or empty one replaced.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setResumeRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumeRequested(false);
				}

				// An explicit track index wins over autoPlayOnStart. Both flags are cleared
				// whether or not playback started, so a later reconnect cannot start it again.
				if(autoPlayTrackIndex >= 0) {
					if(canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if(autoPlayOnStart) {
					if(canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			// The icons come from the saved preferences, not from the service, so they match what
			// the menus show.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag changes. audioService keeps its last reference, and playTrack binds again
		// when it sees serviceBound false.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * setActiveFile is called with the shared file name before mergeCache is called with this
	 * activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.mergeCache("Audio291835_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing pendingCallback drops any callback still waiting on the cache service.
			cacheServiceBound = false;
			pendingCallback = null;
		}
	};

	/**
	 * Each run flips the time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
	 * label's space, so the layout does not shift while it blinks. BlinkController decides when
	 * the runnable runs.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				byte visibility;
				if (blinkVisible) {
					visibility = 0;
				} else {
					visibility = 4;
				}

				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}

		}
	});
	/**
	 * Updates the seek bar and elapsed label from the service position, then reposts itself one
	 * second later while the service is playing. It stops by itself once playback stops.
	 * refreshPlayerUi posts the first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none, and the label shows "0:00".
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}

			}
		}
	};

	public Audio291835() {
		// White at alpha 0xDF, about 87 percent. Both colours keep this value until
		// applyToolbarColors replaces them.
		activeColor = 0xDFFFFFFF;
		inactiveColor = 0xDFFFFFFF;
		blinkVisible = false;
		handler = new Handler();
		// -1 marks "nothing pending" for the permission request, the auto-play track and the
		// recorded rotation.
		pendingRequestCode = -1;
		pendingRequestType = -1;
		autoPlayTrackIndex = -1;
		lastRotation = -1;
		// The menu items default to enabled. Nothing shown here turns them off.
		streamType = PlayerType.STREAM;
		toast = null;
		serviceBound = false;
		serviceBinding = false;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
	}

	/**
	 * Builds the share text for an item: the title, then artist, album and year inside parentheses
	 * joined by ", ", then the uri for remote items. Without a title only the uri is used.
	 * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)", which is
	 * then placed into the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String details = "";
		if(item != null) {
			String listening = item.title;
			if(listening != null && listening.length() > 0) {
				String trimmedArtist = item.artist;
				String trimmedAlbum = item.album;
				// The variable named trimmedTitle holds the year. None of the values is trimmed.
				String trimmedTitle = item.year;
				boolean hasArtist = trimmedArtist != null && trimmedArtist.length() > 0;
				boolean hasAlbum = trimmedAlbum != null && trimmedAlbum.length() > 0;
				boolean hasTitle = trimmedTitle != null && trimmedTitle.length() > 0;
				if(hasArtist || hasAlbum || hasTitle) {
					listening = listening + " (";
					if(hasArtist) {
						listening = listening + trimmedArtist;
						if(hasAlbum) {
							listening = listening + ", " + trimmedAlbum;
						}
						if(hasTitle) {
							listening = listening + ", " + trimmedTitle;
						}
					} else if(hasAlbum) {
						listening = listening + trimmedAlbum;
						if(hasTitle) {
							listening = listening + ", " + trimmedTitle;
						}
					} else if(hasTitle) {
						listening = listening + trimmedTitle;
					}

					listening = listening + ")";
				}

				// The uri is appended only for remote items, separated by a space when text came
				// before it.
				if(item.isRemote()) {
					if(listening.length() > 0) {
						listening = listening + " ";
					}

					listening = listening + item.uri;
				}

				details = listening;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					details = item.uri;
				}
			}
		}

		// A null item or one with no title and no uri still goes through listening_to, with an
		// empty details string.
		details = this.getString(R.string.listening_to, details);
		return details;
	}

	/**
	 * Records the request first so the rationale dialog and onRequestPermissionsResult can
	 * continue it. If storage permission is granted, the sound is set at once. Otherwise
	 * permission is requested, after a rationale dialog when Android asks for one. The positive
	 * button (-1) requests permission and the negative (-2) or a cancel drops the request.
	 */
	private void checkStoragePermission(int requestCode, int type) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = type;
		// A result other than 0 (PERMISSION_GRANTED) means storage writes are not yet allowed.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case -2:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							return;
						case -1:
							ActivityCompat.requestPermissions(Audio291835.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							return;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
				return;
			}

			// No rationale needed, so the system prompt is shown directly. The answer arrives in
			// onRequestPermissionsResult under the same request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Request codes map to sound types: 1 to ringtone (1), 2 to notification (2), 3 to alarm
		// (4). 'type' carries the playlist position.
		switch(requestCode) {
		case 1:
			this.setAsRingtoneOrSound(type, 1);
			break;
		case 2:
			this.setAsRingtoneOrSound(type, 2);
			break;
		case 3:
			this.setAsRingtoneOrSound(type, 4);
			break;
		default:
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
	 * second one starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.action.LOAD", (Uri)null, this, Audio291835_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291835_playlist.json");
		// The age limit is in milliseconds. Callers pass 86400000 (24 hours) or 0.
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Metadata task callback. It clears the pending request at once, then posts the dialog work to
	 * the handler: the progress dialog (3) is removed, the track* fields are filled, and the info
	 * dialog (2) is shown, whose contents onPrepareDialog reads from those fields.
	 */
	private void showTrackInfo(final AudioItem item, final TrackData info) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// Stream status lines are built only when real data arrived. TrackData.empty()
					// is compared by identity, and with no data only the item title is shown.
					if(info != null && info != TrackData.empty()) {
						String newLine = System.getProperty("line.separator");
						// A stream's current song title is added below the station title after a
						// blank line. Without one the item title stands alone.
						trackTitle = info.getSongTitle().length() > 0?item.title + newLine + newLine + info.getSongTitle():item.title;
						StringBuilder status = new StringBuilder().append(getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(newLine);
						status.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(newLine);
						status.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(newLine);
						status.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(newLine);
						status.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
						shoutcast = status.toString();
					} else {
						trackTitle = item.title;
					}

					trackShoutcast = shoutcast;
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections for every item shown through this path.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					Audio291835.this.showingTrackInfo = true;
					Audio291835.this.showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}

	}

	/**
	 * Sets the mode on the activity's playlist and on the service's, updates the indicator, saves
	 * the mode, and shows the message if it is non-empty. The menu calls pass null and show no
	 * toast. Switching to SEQUENTIAL only changes the mode field, with no reordering here.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String infoMessage) {
		if(this.playlist != null) {
			Playlist newPlaylist = this.playlist;
			newPlaylist.playlistMode = shuffleMode;
			// Shuffling reorders the activity list, so the adapter is told to redraw all rows.
			if(shuffleMode == PlaylistMode.SHUFFLE) {
				newPlaylist.shuffle();
				if(this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist serviceList = null;
		if(this.audioService != null) {
			serviceList = this.audioService.getPlaylist();
		}

		if(serviceList != null) {
			serviceList.playlistMode = shuffleMode;
			// The service list is shuffled only when there is no activity list or hasSameOrder
			// reports a different order. This avoids shuffling a second time a list that already
			// matches the freshly shuffled activity list.
			if(shuffleMode == PlaylistMode.SHUFFLE && (this.playlist == null || !serviceList.hasSameOrder(this.playlist))) {
				serviceList.shuffle();
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// commit writes the file synchronously, so getShuffleMode sees the new value right
				// away.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(infoMessage != null && infoMessage.length() > 0) {
			this.showToast(infoMessage);
		}

	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint. Every other mode sets
	 * the shuffle drawable and the inactive tint.
	 */
	private void updateShuffleIcon(PlaylistMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat drawable and
	 * differ only in tint, active or inactive.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatIcon != null) {
			switch(repeatMode) {
			case ONE_TRACK:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Pushes the mode to the service first and then to the activity playlist, so the service
	 * repeats correctly even before any playlist is loaded. The saved value is what getRepeatMode
	 * returns afterwards.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String infoMessage) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(infoMessage != null && infoMessage.length() > 0) {
			this.showToast(infoMessage);
		}

	}

	/**
	 * One listener serves both buttons, and callers tell them apart by 'which'. The cancel
	 * listener covers back-button and outside-touch dismissals, which press neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * 'show' means "show pause". It is forced false unless the service's playlist is this one, so
	 * playback of another list leaves the play button visible here. Exactly one of the two buttons
	 * ends up visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean show) {
		show = show && this.isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(show) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * A null uri never counts as different.
	 */
	private boolean isDifferentFromLast(String uri) {
		return uri != null && !uri.equals(this.lastUrl);
	}

	/**
	 * Explains the need for WRITE_SETTINGS. OK opens the system screen for this package with
	 * request code 50, and onActivityResult continues from there. Cancel or dismissal drops the
	 * pending request.
	 */
	private void checkWriteSettingsPermission(int requestCode, int type) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = type;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case -2:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				case -1:
					Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					i.setData(Uri.parse("package:com.pelverel.lagupsssleman"));
					Audio291835.this.startActivityForResult(i, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, carrying over the
	 * current track and player state when it is the playlist the service plays.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign newPlaylist to this.playlist before calling, so the comparisons
		// below are between the service's list and the new list.
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list equals the new one, the index search is skipped and only
				// the player state is copied. A list that is not even the same playlist leaves the
				// service's list in place and returns early.
				if(!servicePlaylist.isEqualTo(this.playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only while it points at the item being
					// played in the new list too. Otherwise the item is searched for in the new
					// list, first as an item and then by uri, and the index is applied only if
					// valid.
					if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Carries the service's play, pause or stop state into the new list.
				newPlaylist.playerState = this.audioService.getState();
			}

			// With no service playlist, the new list is handed over unchanged.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
	 * the previous toast.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}
	}

	/**
	 * A swatch of -1 means no palette colour. The active colour then comes from the toolbar
	 * theme's foreground if the attribute resolves, and otherwise keeps its current value. The
	 * inactive colour is derived from the theme and the active colour, or equals the active colour
	 * when there is no toolbar theme.
	 */
	private void applyToolbarColors(int swatchAccentColor) {
		if(swatchAccentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
			}
		} else {
			this.activeColor = swatchAccentColor;
		}

		this.inactiveColor = this.activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId), this.activeColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

		titleView = (TextView)this.findViewById(R.id.time_current);
		if(titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

		imageView = (ImageView)this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators are reset to the inactive tint here. updateShuffleIcon and
		// updateRepeatIcon, which run from onServiceConnected and the playlist receiver, give an
		// enabled mode its active tint again.
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView)this.findViewById(R.id.time_total);
		if(titleView != null) {
			titleView.setTextColor(this.activeColor);
		}

	}

	/**
	 * Below API 23 this permission is granted at install time, so no check is made.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid position. Live streams are
	 * refused, and so is a ringtone (type 1) on a device without a cellular radio. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type. soundType must be 1, 2
	 * or 4, or getRingtoneTypeName throws in the error branches.
	 */
	private void setAsRingtoneOrSound(int position, int soundType) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(soundType)}), Toast.LENGTH_LONG).show();
					} else if(!this.hasCellularRadio() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(soundType)}), Toast.LENGTH_LONG).show();
		}

	}

	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * Marks the track current in the activity list, then hands the list to the service and starts
	 * its play action with the index. Nothing is sent when the adapter has no item at that
	 * position or there is no service.
	 */
	private void playTrack(int position) {
		if(this.playlist != null) {
			// The index is set before the adapter lookup so that a list shared with the adapter
			// already reflects the new track.
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem track = null;
		if(adapter != null) {
			track = adapter.getItem(position);
		}

		if(track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setResumeRequested(false);
			// The play action and the service class come from the running service instance, so the
			// intent targets the same service type.
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
			intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Nulling the cached title view forces the next setTrackTitle to look it up again.
			this.titleView = null;
			// After a disconnect audioService can be non-null while serviceBound is false. Binding
			// again with flag 1 (BIND_AUTO_CREATE) restores the connection, and onServiceConnected
			// refreshes the UI.
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, 1);
			} else {
				this.refreshPlayerUi();
			}
		}

	}

	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int soundType) {
		int name;
		switch(soundType) {
		case 1:
			name = R.string.ringtone;
			break;
		case 2:
			name = R.string.notification_sound;
			break;
		case 4:
			name = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return this.getString(name);
	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons against no_track
	 * see the newest text.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.titleView != null) {
			this.titleView.setText(title);
		}

	}

	/**
	 * Registers an empty playlist with this activity's cache key and current modes as the
	 * manager's current playlist. The intent then passes the resource array ids from which the
	 * manager builds the full list and saves it to JSON. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio291835_PlaylistManager.class);
		// Unlike the direct path in onCreate, this expander is not given fromResources. The
		// resource ids travel in the intent instead.
		PlaylistExpander pe = new PlaylistExpander(this);
		pe.cacheKey = "Audio291835/playlist_774842_495624_291835";
		pe.source = PlaylistSource.AUTOMATIC;
		pe.playlistMode = this.getShuffleMode();
		pe.repeatMode = this.getRepeatMode();
		pe.ownerClassName = this.getClass().getName();
		Audio291835_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291835_track_files);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291835_track_titles);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291835_track_descriptions);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291835_track_types);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291835_playlist.json");
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The scroll position saved
	 * by savePreferences is then restored, and any pending auto-play runs if both the playlist and
	 * the service are ready.
	 */
	private void refreshPlaylistAdapter() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			// The activity is passed three times, covering the context and both listener
			// interfaces it implements.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio291835));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// getPreferences(MODE_PRIVATE) is this activity's private file. It is separate from the named file
		// used by getPrefs for shuffle and repeat.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Uses the same auto-play rule as onServiceConnected. Whichever method runs first with a
		// playlist and a service consumes the request, because both clear the flags.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrackIndex >= 0) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrackIndex);
				}

				this.autoPlayTrackIndex = -1;
				this.autoPlayOnStart = false;
			} else if(this.autoPlayOnStart) {
				Playlist servicePlaylist = this.audioService.getPlaylist();
				boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}

				this.autoPlayOnStart = false;
			}
		}

	}

	/**
	 * A named file rather than getPreferences, so every activity using this name shares one
	 * shuffle and repeat setting.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.pelverel.lagupsssleman.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			// The saved value wins, with default OFF. Enum.valueOf throws IllegalArgumentException
			// for an unknown stored name instead of returning null. The playlist and service
			// fallbacks apply only when prefs is null.
			RepeatMode repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
			if(repeatMode != null) {
				return repeatMode;
			}
		}

		if(this.playlist != null) {
			return this.playlist.repeatMode;
		} else if(this.audioService != null) {
			return this.audioService.getRepeatMode();
		} else {
			RepeatMode defaultRepeatMode = RepeatMode.OFF;
			return defaultRepeatMode;
		}
	}

	/**
	 * Same order as getRepeatMode: saved value with default SEQUENTIAL, then the playlist, then
	 * the service, then SEQUENTIAL.
	 */
	private PlaylistMode getShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			PlaylistMode shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
			if(shuffleMode != null) {
				return shuffleMode;
			}
		}

		if(this.playlist != null) {
			return this.playlist.playlistMode;
		} else if(this.audioService != null) {
			return this.audioService.getPlaylistMode();
		} else {
			PlaylistMode defaultShuffleMode = PlaylistMode.SEQUENTIAL;
			return defaultShuffleMode;
		}
	}

	private void savePreferences() {
		if(this.layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list or a single row larger than
			// the screen, and it is stored as 0.
			int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if(this.playlist != null) {
						// The player state name and current index go into the same per-activity
						// file as the scroll position.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Phone type 0 (PHONE_TYPE_NONE)
		// means no cellular radio, which hides and refuses the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view. If the menu has not been built yet, the request is
	 * remembered in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}

	}

	private void resetProgress() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * progressPending is cleared even when there was no item, so a later menu creation does not
	 * restart the spinner.
	 */
	private void stopRefreshProgress() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressPending = false;
	}

	/**
	 * Rebuilds the player area from the service. When the service's list is not this one,
	 * everything is reset to "no track". Otherwise the seek range, title, times and buttons come
	 * from the service, and the once-a-second updater starts while playing.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			// The reset branch also stops the blink and redraws the list, so no row keeps a
			// playing highlight.
			if(this.audioService == null || !this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if(this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when it is missing or still says no_track. A
					// title already set by a now-playing broadcast is kept.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int currentTime = this.audioService.getCurrentPosition();
					String elapsedString;
					// Position and duration of -1 both mean "unknown" and are shown as "0:00".
					if(currentTime != -1) {
						this.seekBar.setProgress(currentTime);
						elapsedString = TimeFormatter.format(currentTime);
					} else {
						this.seekBar.setProgress(0);
						elapsedString = "0:00";
					}

					this.setCurrentTime(elapsedString);
					currentTime = this.audioService.getDuration();
					if(currentTime != -1) {
						elapsedString = TimeFormatter.format(currentTime);
					} else {
						elapsedString = "0:00";
					}

					this.setTotalTime(elapsedString);
					// Each call while playing posts another updater run.
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is playing this list.
						// The label still follows the drag even when no seek is sent.
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// While prepared and playing, the pause button is shown; otherwise the play
				// button.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}

	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.action.SAVE", (Uri)null, this, Audio291835_PlaylistManager.class);
		intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291835_playlist.json");
		// The playlist is published as the manager's current playlist before the save intent is
		// started.
		Audio291835_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Forces the label visible after stopping, so it does not stay hidden if the blink stopped on
	 * an INVISIBLE phase.
	 */
	private void stopBlink() {
		if(this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if(position < 0) {
			return;
		}

		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the playlist position and its group is the action. onContextItemSelected
	 * reads both back. The info entry (group 6) appears only for a non-null item, and the ringtone
	 * entry only on devices with a cellular radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneMenuEnabled && this.hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Request 50 is the return from the system WRITE_SETTINGS screen. If the grant went
		// through, the stored request continues with the storage permission check. The case has no
		// break, so super.onActivityResult also runs for it.
		case 50:
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
					this.checkStoragePermission(this.pendingRequestCode, this.pendingRequestType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestType = -1;
			}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			Intent intent;
			int vid = v.getId();
			// Play hands the activity's list to the service and starts it at the activity's
			// current index, or at 0 without a playlist.
			if(vid == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 0;
					intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
					intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(vid == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if(vid == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if(vid == R.id.prev) {
				// When the service plays this list, previous and next are service actions.
				// Otherwise only the activity list's current index moves, and the list is redrawn
				// without starting playback.
				if(this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(vid == R.id.next) {
				if(this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(vid == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
				if(this.getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(vid == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position, and -1 passes the item to super. Every group
		// except the default branch ends by returning true, whether or not it acted.
		int position = item.getItemId();
		if(position != -1) {
			int groupId = item.getGroupId();
			if(groupId != 6) {
				Intent intent = null;
				switch(groupId) {
				// Groups 1 to 3 need WRITE_SETTINGS first where the API requires it. The storage
				// check comes next, and the sound is set only after both.
				case 1:
					if(this.ringtoneMenuEnabled) {
						if(this.canWriteSettings()) {
							this.checkStoragePermission(1, position);
						} else {
							this.checkWriteSettingsPermission(1, position);
						}

						return true;
					}
					break;
				case 2:
					if(this.notificationMenuEnabled) {
						if(this.canWriteSettings()) {
							this.checkStoragePermission(2, position);
						} else {
							this.checkWriteSettingsPermission(2, position);
						}

						return true;
					}
					break;
				case 3:
					if(this.alarmMenuEnabled) {
						if(this.canWriteSettings()) {
							this.checkStoragePermission(3, position);
						} else {
							this.checkWriteSettingsPermission(3, position);
						}

						return true;
					}
					break;
				case 4:
					if(this.shareMenuEnabled) {
						if(this.playlist != null) {
							AudioItem shareItem = this.playlist.getItem(position);
							if(shareItem != null) {
								String listening = this.describeItem(shareItem);
								// If describeItem produced nothing, the station name from
								// StationNames stands in for the track text.
								if(listening.length() == 0) {
									listening = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.defaultColor)});
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listening);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				case 11:
					if(this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
							// Separate request ids from IdGenerator keep this PendingIntent and
							// the load one below from matching each other or earlier ones, since a
							// PendingIntent with the same request code and an equal intent would
							// be reused.
							int requestId = IdGenerator.next();
							Playlist myPlaylist = this.playlist;
							String itemTitle = track.title;
							Intent playIntent = new Intent("com.pelverel.lagupsssleman.audio.action.PLAY", (Uri)null, this, AudioService.class);
							playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
							if(myPlaylist != null) {
								playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID", myPlaylist.id);
							}

							playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX", Audio291835_PlaylistManager.getActionPrefix());
							if(itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Audio291835_PlaylistManager.createLoadIntent(this, "Audio291835_playlist.json");
							// The play intent carries a PendingIntent that reloads the saved
							// playlist, so the service can restore the list when the download
							// finishes and autoplay starts.
							playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if(autoplayIntent != null) {
								// A bound cache service gets the download directly. Otherwise a
								// DOWNLOAD intent starts the service with the same uri and
								// autoplay intent.
								if(this.cacheService != null) {
									this.cacheService.download(track.uri, false, true, autoplayIntent);
								} else {
									intent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", track.uri);
									intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
									intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", autoplayIntent);
									this.startService(intent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Queues a download without autoplay, directly or through a DOWNLOAD intent, and
				// only for cacheable non-stream items.
				case 12:
					if(this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if(track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if(this.cacheService != null) {
								this.cacheService.queueDownload(track.uri);
								return true;
							}

							intent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", track.uri);
							intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
							this.startService(intent);
							return true;
						}
					}
					break;
				case 13:
					if(this.playlist != null && this.cacheService != null) {
						AudioItem track = this.playlist.getItem(position);
						if(track != null) {
							this.cacheService.cancelDownload(track.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				// Pause (16) and stop (17) act only when the chosen row is the current track of
				// the list the service is playing.
				case 16:
					if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = 0;
						this.audioService.setResumeRequested(false);
						this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
						return true;
					}
					break;
				case 17:
					if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = 0;
						this.audioService.setResumeRequested(false);
						this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
						return true;
					}
					break;
				// For the playing track, seeks to 0 and clears the stored progress. For any other
				// track only the stored progress is cleared, which needs the cache service.
				case 18:
					if(this.audioService != null && this.playlist != null) {
						boolean reset = false;
						if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.playerType = 0;
							this.audioService.setResumeRequested(false);
							this.audioService.seekTo(0);
							if(this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(position), 0);
							}

							reset = true;
						} else if(this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
							reset = true;
						}

						if(reset) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if(this.playlist != null) {
						AudioItem track = this.playlist.getItem(position);
						if(track != null) {
							if(this.cacheService != null) {
								this.cacheService.deleteCache(track.uri);
								return true;
							}

							intent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", track.uri);
							this.startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else if(this.playlist != null) {
				AudioItem info = this.playlist.getItem(position);
				if(info != null) {
					info.type.isLiveStream();
					this.trackInfoItem = info;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons and list, and restores dialog and refresh state
	 * from the bundle. It then gets the playlist: waits for a manager run already under way, asks
	 * the manager to load, or builds the list at once from resources. Playback itself waits for
	 * the service connection made in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio291835_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			stub.setInflatedId(-1);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)this.findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.defaultColor == -1) {
			this.defaultColor = StationNames.getDefaultStationId(this);
		}

		// A restored trackInfoItem means a metadata request was in progress. It makes the load
		// below use a maximum age of 0.
		boolean playerStateFound = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastUrl = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				playerStateFound = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if(intent != null) {
			// The auto-play track is read only on a fresh create, so recreation does not repeat
			// it.
			if(savedInstanceState == null) {
				this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A notification launch or a recreation never auto-plays the first track.
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While the manager is already loading or expanding, no new load starts. The result
		// broadcast will deliver the list, and the spinner shows only while expanding.
		if(Audio291835_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291835_track_types, R.array.Audio291835_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			if(Audio291835_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291835_track_types, R.array.Audio291835_track_files);
			if(this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms is 24 hours. 0 is used when the info dialog or a pending info
				// request is being restored.
				long maxAge = !this.showingTrackInfo && !playerStateFound?86400000L:0L;
				this.loadPlaylist(maxAge);
			} else {
				// Static lists are built here with the same cache key expandPlaylist uses and
				// shown without involving the manager.
				PlaylistExpander pe = new PlaylistExpander(this);
				pe.cacheKey = "Audio291835/playlist_774842_495624_291835";
				pe = pe.fromResources(this, R.array.Audio291835_track_files, R.array.Audio291835_track_titles, R.array.Audio291835_track_descriptions, R.array.Audio291835_track_types);
				pe.source = PlaylistSource.AUTOMATIC;
				pe.playlistMode = this.getShuffleMode();
				pe.repeatMode = this.getRepeatMode();
				pe.ownerClassName = this.getClass().getName();
				this.playlist = pe.build();
				this.refreshPlaylistAdapter();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while metadata
	 * loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		// Cancelling the progress dialog cancels the metadata task and removes the dialog, so it
		// is created fresh next time. Nothing happens if no task is stored.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}

				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is kept as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh
	 * stays only when refreshNeeded, and a spinner requested earlier starts as soon as its item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(2);
				if(shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.progressPending) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View adLayout = this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, (LinearLayout)adLayout);
	}

	/**
	 * Cancelling the info task stops its callback from reaching this destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if(this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String listening;
		Intent intent;
		switch(item.getItemId()) {
		// This item always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position before expansion replaces the list, so
			// refreshPlaylistAdapter scrolls back to it.
			savePreferences();
			expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			listening = "";
			// The service's now-playing text is preferred when it is prepared, with the uri added
			// for remote items. Otherwise the playlist's current item is described. The station
			// name is the last fallback.
			if(this.audioService != null && this.audioService.isPrepared()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					listening = this.getString(R.string.listening_to, new Object[]{nowPlaying});
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote()) {
					if(listening.length() > 0) {
						listening = listening + " ";
					}
					listening = listening + audioItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				listening = this.describeItem(this.playlist.getCurrentItem());
			}
			if(listening.length() == 0) {
				listening = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.defaultColor)});
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listening);
			this.startActivity(intent);
			handled = true;
			break;
		// The shuffle items leave handled false, so super.onOptionsItemSelected also runs for
		// them.
		case R.id.shuffle_mode_off:
			this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if(this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
			}
			handled = true;
		}
		return handled?true:super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position, player state and current index whenever the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePreferences();
		this.retainedInstance = false;
	}

	/**
	 * Dialog 2: each section (artist, album, year, stream status, description) shows heading, line
	 * and text only when its string is non-empty, and hides all three otherwise. Dialog 3: picks a
	 * metadata task for trackInfoItem, which reports to showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Skipped unless the dialog is meant to be showing and its view exists.
			if(!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			TextView messageView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if(messageView != null) {
				messageView.setText(this.trackTitle != null && this.trackTitle.length() > 0?this.trackTitle:this.getString(R.string.track_has_no_title));
			}

			View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
			View lineView = this.trackInfoView.findViewById(R.id.artist_line);
			messageView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if(this.trackArtist != null && this.trackArtist.length() > 0) {
				if(headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if(messageView != null) {
					messageView.setText(this.trackArtist);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				if(headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if(messageView != null) {
					messageView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.album_heading);
			lineView = this.trackInfoView.findViewById(R.id.album_line);
			messageView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
				if(headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if(messageView != null) {
					messageView.setText(this.trackAlbum);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				if(headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if(messageView != null) {
					messageView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.year_heading);
			lineView = this.trackInfoView.findViewById(R.id.year_line);
			messageView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if(this.trackYear != null && this.trackYear.length() > 0) {
				if(headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if(messageView != null) {
					messageView.setText(this.trackYear);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				if(headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if(messageView != null) {
					messageView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			messageView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
				if(headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if(messageView != null) {
					messageView.setText(this.trackShoutcast);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				if(headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if(messageView != null) {
					messageView.setVisibility(View.GONE);
				}
			}

			headingView = this.trackInfoView.findViewById(R.id.description_heading);
			lineView = this.trackInfoView.findViewById(R.id.description_line);
			messageView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if(this.trackDescription != null && this.trackDescription.length() > 0) {
				if(headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if(messageView != null) {
					messageView.setText(this.trackDescription);
					messageView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						// Posted so the scroll runs after the text is laid out. Example: a saved
						// offset of 240 restores the description at the same scroll position after
						// rotation.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if(headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if(lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if(messageView != null) {
					messageView.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			// A live stream whose uri matches lastUrl skips the fetch and shows the dialog with
			// empty data. Other streams use StreamMetadataTask.
			final AudioItem finalItem = this.trackInfoItem;
			if(finalItem != null) {
				if(finalItem.type.isLiveStream()) {
					if(this.isDifferentFromLast(finalItem.uri)) {
						this.trackInfoItem = finalItem;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							public void onTrackData(TrackData trackData) {
								showTrackInfo(finalItem, trackData);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						this.infoTask = task;
						task.execute(new String[]{finalItem.uri});
						return;
					}

					this.showTrackInfo(finalItem, TrackData.empty());
					return;
				}

				this.trackInfoItem = finalItem;
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					public void onTrackData(TrackData trackData) {
						showTrackInfo(finalItem, trackData);
					}
				};
				// Asset items are opened from the app's assets under the playlist folder when
				// there is one, as "folder/uri".
				if(finalItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					this.infoTask = task;

					try {
						String fileName = finalItem.uri;
						String folder = this.playlist.folder;
						if(folder != null && !"".equals(folder)) {
							fileName = folder + "/" + fileName;
						}
						AssetFileDescriptor fd = this.getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[] {fd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if(this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				// Non-asset, non-stream items go to LocalMetadataTask with the uri.
				LocalMetadataTask task = new LocalMetadataTask(listener);
				this.infoTask = task;
				task.execute(new String[]{finalItem.uri});
				return;
			}

			// With no item to look up, the progress dialog is removed. The post makes the removal
			// run after onPrepareDialog returns.
			if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		PlaylistMode shuffleMode = null;
		RepeatMode repeatMode = null;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null) {
				shuffleMode = this.getShuffleMode();
				MenuItem checkedItem = shuffleMenu.findItem(shuffleMode == PlaylistMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				repeatMode = this.getRepeatMode();
				int id;
				switch(repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}

				MenuItem repeat = repeatMenu.findItem(id);
				if(repeat != null) {
					repeat.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 set ringtone, notification or alarm (types 1, 2, 4) for the stored
	 * position. A cancelled request delivers an empty result array and sets nothing. The pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingRequestType, 1);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingRequestType, 2);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(this.pendingRequestType, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * Only expandable playlists reload on restart: an EXPANDED status expands again, a SAVED
	 * status loads with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio291835_PlaylistManager.getSavedStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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

	/**
	 * Marks a configuration-change restart. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog and refresh state that onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds AudioService and registers the three local receivers, then refreshes the player UI.
	 * onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// This intent is used only for binding. With flag 1 (BIND_AUTO_CREATE) the service is
			// created if needed, and no startService call is made here.
			Intent startIntent = new Intent("com.pelverel.lagupsssleman.audio.action.START", (Uri)null, this, AudioService.class);
			startIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.audioConnection, 1);
		}

		// Each receiver is registered only if its field is null. onStop nulls the fields, so
		// start/stop cycles never register twice. LocalBroadcastManager delivers only in-process
		// broadcasts.
		if(this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelverel.lagupsssleman.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		this.refreshPlayerUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It then
	 * cancels the cache task, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio291835_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// A binding still in progress is also unbound, so a connection requested in onStart never
		// outlives the stop.
		if(this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	/**
	 * palette -1 means no background colour. The swatch goes to applyToolbarColors either way,
	 * where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int palette, int swatch) {
		if(palette != -1) {
			this.toolbarColor = palette;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(swatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio291835_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts from the audio service. Everything is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Audio291835.this.isPlayingThisPlaylist()) {
				return;
			}

			if("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
				intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name. Enum.valueOf throws for null or
				// unknown names.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch(state) {
				// Preparing shows the pause button and zeroes the progress before the new track's
				// duration is known.
				case Preparing:
					if(audioService != null) {
						Audio291835.this.setTrackTitle(audioService.getNowPlayingText());
					}

					Audio291835.this.updatePlayPauseButtons(true);
					Audio291835.this.stopBlink();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				// Stopped blanks the title unless it already says no_track.
				case Stopped:
					Audio291835.this.resetProgress();
					Audio291835.this.updatePlayPauseButtons(false);
					Audio291835.this.stopBlink();
					if(Audio291835.this.statusText != null && !Audio291835.this.statusText.equals(Audio291835.this.getString(R.string.no_track))) {
						Audio291835.this.setTrackTitle("");
					}
					break;
				// Playing runs the full refresh, which also restarts the once-a-second progress
				// updater.
				case Playing:
					Audio291835.this.refreshPlayerUi();
					Audio291835.this.updatePlayPauseButtons(true);
					Audio291835.this.stopBlink();
					break;
				// Paused shows the play button and starts the blinking elapsed time.
				case Paused:
					Audio291835.this.updatePlayPauseButtons(false);
					if(Audio291835.this.blinkHelper != null) {
						Audio291835.this.blinkHelper.start();
					}
					break;
				default:
					break;
				}

				// The list is redrawn after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = Audio291835.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String fromShoutcast = intent.getStringExtra("com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A non-empty text arriving while the
				// service is stopped is blanked, matching the Stopped handling.
				if(fromShoutcast != null && fromShoutcast.length() != 0) {
					if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						fromShoutcast = "";
					}
				} else {
					fromShoutcast = getString(R.string.no_track);
				}

				Audio291835.this.setTrackTitle(fromShoutcast);
			} else if("com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					Audio291835.this.setTrackTitle(errorMessage);
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if("com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both install the new list with the saved
	 * modes and sync it into the service. LOADED also saves the list and refreshes the player.
	 * EXPANDED and an ERROR_EXPANDING error stop the spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying;
			PlaylistMode shuffleMode;
			RepeatMode repeatMode;
			if("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no list, or one
				// matching the old activity list.
				isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The saved modes override whatever modes the loaded list carried.
				repeatMode = Audio291835.this.getRepeatMode();
				shuffleMode = Audio291835.this.getShuffleMode();
				Playlist currentPlaylist = Audio291835_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(Audio291835.this.getShuffleMode());
					updateRepeatIcon(Audio291835.this.getRepeatMode());
					savePlaylist();
					// When isPlaying holds, the list is handed over even if syncServicePlaylist
					// returned early.
					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Refreshing after the handover shows the restored track, and a paused service
					// brings back the blinking time.
					refreshPlayerUi();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if(blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is built from resources through the
				// manager instead.
				expandPlaylist();
			} else if("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				repeatMode = Audio291835.this.getRepeatMode();
				shuffleMode = Audio291835.this.getShuffleMode();
				Playlist currentPlaylist = Audio291835_PlaylistManager.getCurrentPlaylist();
				if(currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(Audio291835.this.getShuffleMode());
					updateRepeatIcon(Audio291835.this.getRepeatMode());
					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshProgress();
			} else if("com.pelverel.lagupsssleman.Audio291835.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS");
				if(playlistStatus != null) {
					// The STATUS extra must be a PlaylistStatus name. Only an expansion error
					// stops the spinner.
					switch(PlaylistStatus.valueOf(playlistStatus)) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}

		}
	}
}
