/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and offers per-track actions: set as ringtone, notification or alarm sound, share,
 * view metadata, and manage cached downloads. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved through Audio291833_PlaylistManager
 * service intents, whose results come back as local broadcasts to PlaylistManagerReceiver. The
 * service is bound in onStart and unbound in onStop, and its ServiceConnection reconciles the
 * activity's playlist with the service's before running any pending auto-play. Shuffle and repeat
 * modes live in a named preferences file and are mirrored onto both playlists and the control-bar
 * indicators. Track info uses managed dialog 3 as a progress spinner while a metadata task runs,
 * then dialog 2 to show the result.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the PlaylistAdapter's row-click and
 * context-menu callback; the adapter reports rows by position, and those positions index straight
 * into the playlist field.
 */
public class Audio291833 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about this activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These two fields carry a ringtone request through the permission flows:
	 * pendingPermissionRequest holds the sound type (1 ringtone, 2 notification, 3 alarm, as
	 * startSetSound takes it) and pendingPermissionSound holds the playlist row. Each result path
	 * clears them back to -1, and onActivityResult resumes only when neither is -1.
	 */
	private int pendingPermissionSound = -1;
	private int pendingPermissionRequest = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType audioPlayerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so each new message goes through the same Toast
	 * object.
	 */
	private Toast toast = null;
	/**
	 * Set as soon as bindService is called and cleared only in onStop; it keeps onStart from
	 * binding a second time while a bind is still waiting for onServiceConnected to set
	 * serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * -1 means not yet fetched; onCreate fills it from StationNames.getDefaultStationId, and both
	 * share paths pass it to StationNames.getName for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * activeTint colours the shuffle and repeat indicators in their plain state; defaultTint
	 * colours play, pause, prev, next, the title and the time labels. applyThemeColors recomputes
	 * both.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int defaultTint = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitleText, kept even when the title view is missing;
	 * updateControls and the broadcast receiver compare it with the no_track string before
	 * replacing it, and it survives rotation through the saved instance state.
	 */
	private String statusText;
	/**
	 * Decided in onCreate from the track type and file arrays; when true, onStop saves the
	 * playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; whichever of refreshList
	 * and onServiceConnected first has both a playlist and a service consumes it and starts track
	 * 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio291833_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Text shown by track-info dialog 2; showTrackInfo fills these fields, onPrepareDialog renders
	 * them, and they are saved and restored with the instance state so the dialog survives
	 * rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView, read from the live view in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; while it is
	 * true after a rotation, onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewHtml treats a URI equal to this value as not worth fetching, so a live stream with that
	 * URI gets an empty result at once; volatile makes a write from another thread visible to the
	 * UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose metadata is being fetched; it is set before showDialog(3) so onPrepareDialog
	 * knows what to fetch, saved as a Parcelable so a rotation restarts the fetch, and cleared by
	 * showTrackInfo.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task; cancelling the progress dialog or destroying the activity cancels
	 * it, and showTrackInfo drops it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistIsExpandable and is
	 * saved across rotation.
	 */
	private boolean needRefresh;
	/**
	 * Records that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu then calls showRefreshAction again, and hideRefreshAction clears it.
	 */
	private boolean progressWhenReady;

	/**
	 * The activity's list; onServiceConnected may replace it with the service's own instance when
	 * both are the same playlist, after which both share current index and order.
	 */
	private Playlist playlist;
	/**
	 * Row to start playing, taken from the launch intent's "AutoPlayTrack" extra on a fresh start;
	 * -1 means none, and it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Flipped by each run of blinkHelper to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; metadata callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music controls layout.
	 */
	private int toolbarColor;

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable when the shared checker reports it for this activity with
		// the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Stores the request first so every later path can resume or clear it. With the storage
	 * permission already granted, it sets the sound at once and clears the pending state;
	 * otherwise it either shows a rationale dialog whose OK button requests the permission, or
	 * requests it directly, and onRequestPermissionsResult finishes the job. The sound type
	 * doubles as the permission request code, which is why onRequestPermissionsResult handles
	 * codes 1 to 3.
	 */
	private void startSetSound(final int soundType, final int position) {
		this.pendingPermissionRequest = soundType;
		this.pendingPermissionSound = position;

		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
			// Menu sound types map to the type codes setAsRingtone and getRingtoneTypeName use: 1
			// stays 1 (ringtone), 2 stays 2 (notification), 3 becomes 4 (alarm). For example, the
			// alarm entry on row 5 leads to setAsRingtone(5, 4). Any other type does nothing but
			// still clears the pending state.
			switch (soundType) {
				default:
					break;

				case 2:
					this.setAsRingtone(this.pendingPermissionSound, 2);
					break;

				case 3:
					this.setAsRingtone(this.pendingPermissionSound, 4);
					break;

				case 1:
					this.setAsRingtone(this.pendingPermissionSound, 1);
			}

			// The request was handled synchronously above, so nothing is left pending.
			this.pendingPermissionRequest = -1;
			this.pendingPermissionSound = -1;
		}
		else {
			// Android returns true here after an earlier denial, so a message explaining the
			// request is shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(
					this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// which is -2 for the negative button and -1 for the positive one
							// (DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE);
							// showPermissionDialog wires the same listener to both buttons.
							switch (which) {
								case -2:
									Audio291833.this.pendingPermissionRequest = -1;
									Audio291833.this.pendingPermissionSound = -1;
									break;

								case -1:
									// The pending sound type is the request code, matched by the
									// switch in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(
										Audio291833.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Audio291833.this.pendingPermissionRequest);
									break;

								default:
									Audio291833.this.pendingPermissionRequest = -1;
									Audio291833.this.pendingPermissionSound = -1;
							}

						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio291833.this.pendingPermissionRequest = -1;
							Audio291833.this.pendingPermissionSound = -1;
						}
					});
			}
			else {
				// No rationale is needed, so the permission is requested straight away, again with
				// the sound type as request code.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		}

	}

	/**
	 * Used when canWriteSettings is false: from API 23 the write-settings grant can only be given
	 * on a system settings screen, so the OK button opens that screen with request code 50.
	 * onActivityResult then checks the grant and replays startSetSound with the stored type and
	 * row; the negative button and cancel clear the pending state.
	 */
	private void startWriteSettingsRequest(int soundType, int position) {
		this.pendingPermissionRequest = soundType;
		this.pendingPermissionSound = position;
		this.showPermissionDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case -2:
							Audio291833.this.pendingPermissionRequest = -1;
							Audio291833.this.pendingPermissionSound = -1;
							break;

						case -1:
							Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package name is written out here, so this URI has to track the
							// application id to open this app's own settings page.
							settingsIntent.setData(Uri.parse("package:com.pelverel.lagupsssleman"));
							Audio291833.this.startActivityForResult(settingsIntent, 50);
							break;

						default:
							Audio291833.this.pendingPermissionRequest = -1;
							Audio291833.this.pendingPermissionSound = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio291833.this.pendingPermissionRequest = -1;
					Audio291833.this.pendingPermissionSound = -1;
				}
			});
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file, passing the given maximum
	 * age; onCreate passes 86,400,000 ms (24 hours), or 0 while track info is shown or being
	 * fetched. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent service = new Intent("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.action.LOAD", null, this, Audio291833_PlaylistManager.class);
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291833_playlist.json");
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(service);
	}

	/**
	 * Builds a playlist template with the cache key, automatic source, the stored shuffle and
	 * repeat modes and this class as owner, then asks the manager to expand the resource arrays
	 * into it and save the result to the same JSON file. The refresh spinner is shown until a
	 * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent service = new Intent("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio291833_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.cacheKey = "Audio291833/playlist_774842_495624_291833";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// The template goes into the manager's static slot before the service is started, so it is
		// already in place when the EXPAND request is handled.
		Audio291833_PlaylistManager.setCurrentPlaylist(builder.build());
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291833_track_files);
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291833_track_titles);
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291833_track_descriptions);
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291833_track_types);
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291833_playlist.json");
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(service);
		this.showRefreshAction();
	}

	/**
	 * Puts the activity's list into the manager's static slot and asks for it to be written to the
	 * JSON file; onStop calls this for expandable playlists, and so does the PLAYLIST_LOADED
	 * handler.
	 */
	private void savePlaylist() {
		Intent service = new Intent("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.action.SAVE", null, this, Audio291833_PlaylistManager.class);
		service.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291833_playlist.json");
		Audio291833_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(service);
	}

	/**
	 * Receives the result of a metadata task, possibly off the UI thread, and clears the task and
	 * pending item at once so a new request can start. The dialog work is posted to the handler:
	 * the progress dialog 3 is removed, the title and stream status are built, and the result
	 * dialog 2 is shown. A null or empty TrackData leaves only the item title and description.
	 */
	private void showTrackInfo(final AudioItem pendingTrackInfoItem, final TrackData trackData) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio291833.this.removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					String shoutcast = "";
					// TrackData.empty() is compared by identity, so only that shared empty object,
					// or null, skips the stream details.
					if (trackData != null && trackData != TrackData.empty()) {
						// With item title "Morning Show" and song title "Track A" the dialog title
						// is "Morning Show", two line separators, then "Track A"; an empty song
						// title leaves just "Morning Show".
						Audio291833.this.trackInfoTitle = trackData.getSongTitle().length() > 0 ? pendingTrackInfoItem.title + lineSep + lineSep + trackData.getSongTitle() : pendingTrackInfoItem.title;
						// Five lines joined by the platform line separator: online or offline
						// status, current and unique listeners, peak listeners, maximum listeners,
						// and bitrate.
						shoutcast = Audio291833.this.getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audio291833.this.getString(
							R.string.metadata_current_listeners,
							new Object[]{Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners)}) + lineSep + Audio291833.this.getString(
							R.string.metadata_peak_listeners,
							new Object[]{Integer.valueOf(trackData.peakListeners)}) + lineSep + Audio291833.this.getString(
							R.string.metadata_max_listeners,
							new Object[]{Integer.valueOf(trackData.maxListeners)}) + lineSep + Audio291833.this.getString(
							R.string.metadata_bitrate,
							new Object[]{Integer.valueOf(trackData.bitrate)});
					}
					else {
						Audio291833.this.trackInfoTitle = pendingTrackInfoItem.title;
					}
					// An empty shoutcast string makes onPrepareDialog hide that whole section.
					Audio291833.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked on every call so their sections stay
					// hidden and nothing is left over from an earlier track.
					Audio291833.this.trackInfoArtist = "";
					Audio291833.this.trackInfoAlbum = "";
					Audio291833.this.trackInfoYear = "";
					Audio291833.this.trackInfoDescription = pendingTrackInfoItem.description;
					// A new result always opens scrolled to the top; only a rotation restores a
					// saved offset.
					Audio291833.this.trackInfoScrollY = 0;
					Audio291833.this.showingTrackInfo = true;
					Audio291833.this.showDialog(2);
					Audio291833.this.isNewHtml(pendingTrackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's list (shuffling it and redrawing the rows for SHUFFLE),
	 * then to the service's list, then updates the indicator, persists the mode and optionally
	 * shows a toast. Switching to SEQUENTIAL only changes the mode field, leaving the current
	 * order as it is.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
				if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = playlistMode;
			// The service list is reshuffled only when there is no activity list or its order
			// differs from the activity list's, so a service list that already matches after the
			// shuffle above is left untouched.
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(playlistMode);
		// Stored under PLAYLIST_MODE as the enum name, which getShuffleMode turns back with
		// valueOf; commit writes synchronously, so the value is on disk before the next read.
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}
		}

		// The options-menu entries pass null, so they change the mode without a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * SEQUENTIAL shows the shuffle icon in activeTint, which applyThemeColors derives through
	 * ThemeUtils.getInactiveColor when a toolbar theme exists; SHUFFLE keeps the current icon and
	 * uses defaultTint. Any other mode falls back to the icon in activeTint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		ImageButton indicatorImage = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicatorImage != null) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = this.activeTint;
					break;

				case SHUFFLE:
					tint = this.defaultTint;
					break;

				default:
					indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorImage.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * OFF shows the repeat icon in activeTint, ONE_TRACK the repeat-one icon in defaultTint,
	 * ALL_TRACKS the repeat icon in defaultTint; any other value falls back to the plain icon in
	 * activeTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorImage = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = this.activeTint;
					break;

				case ONE_TRACK:
					indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = this.defaultTint;
					break;

				case ALL_TRACKS:
					indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = this.defaultTint;
					break;

				default:
					indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImage.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			// Applied last, so this tint is the filter left on the indicator for each of the three
			// named modes.
			indicatorImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Sets the mode on the service first, then on the activity's list, then updates the indicator
	 * and stores the enum name under REPEAT_MODE; unlike shuffle, no list reordering is involved.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which value; back or
	 * touching outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is shown: pause only when the service reports playing and the
	 * playlist it plays is this activity's, so playback of another playlist shows play here. The
	 * buttons are looked up again if earlier lookups failed.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False for a null URI or one equal to lastBadHtml; onPrepareDialog uses this to skip fetching
	 * stream metadata.
	 */
	private boolean isNewHtml(String nowPlayingText) {
		return nowPlayingText != null && !nowPlayingText.equals(this.lastBadHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty file name, and an existing file at the
	 * path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text for an item: the title followed by whichever of artist, album and year
	 * are present in parentheses, joined with ", ". For example title "Song", artist "A", no
	 * album, year "1999" gives "Song (A, 1999)". Remote items then get a space and their URI. With
	 * no title, the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				String trackInfo;
				if (haveArtist || haveAlbum || haveYear) {
					trackInfo = text + " (";
					if (haveArtist) {
						trackInfo += artist;
						if (haveAlbum) {
							trackInfo += ", " + album;
						}

						if (haveYear) {
							trackInfo += ", " + year;
						}
					}
					else if (haveAlbum) {
						trackInfo += album;
						if (haveYear) {
							trackInfo += ", " + year;
						}
					}
					else if (haveYear) {
						trackInfo += year;
					}

					trackInfo += ")";
				}
				else {
					trackInfo = text;
				}

				// Remote items add the stream or file URI so the shared text points to it.
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}

					trackInfo += item.uri;
				}

				text = trackInfo;
			}
			else {
				text = item.uri;
				if (text != null && text.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}

		// Every result, even for a null item, is wrapped in the listening_to format string.
		text = this.getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Null or empty messages are ignored, so callers can pass an optional message unchecked.
	 */
	private void showToast(String str) {
		if (str != null && str.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(str);
				this.toast.show();
			}

		}
	}

	/**
	 * Takes a text colour, or -1 to derive it from the toolbar theme's foreground. If -1 is given
	 * and no toolbar theme resolves, defaultTint keeps its current value. activeTint is derived
	 * from defaultTint through getInactiveColor when a theme exists, otherwise it equals
	 * defaultTint. Buttons and labels get defaultTint and the two indicators get activeTint, until
	 * updateShuffleIndicator and updateRepeatIndicator recolour them for their modes.
	 */
	private void applyThemeColors(int controlsBackgroundColor) {
		if (controlsBackgroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				controlsBackgroundColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				this.defaultTint = controlsBackgroundColor;
			}
		}
		else {
			this.defaultTint = controlsBackgroundColor;
		}

		// Reset first so it matches defaultTint when the theme lookup below finds nothing.
		this.activeTint = this.defaultTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.activeTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.defaultTint);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.defaultTint);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.defaultTint);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.defaultTint);
		}

	}

	/**
	 * Binds the requested item to the callback, because TrackData alone does not say which item
	 * the metadata belongs to; showTrackInfo needs the item's title, description and URI.
	 */
	private class AudioItemTrackInfoCallback implements MetadataTask.Listener {
		private AudioItem audioItem;

		AudioItemTrackInfoCallback(AudioItem item) {
			this.audioItem = item;
		}

		@Override
		public void onTrackData(TrackData trackData) {
			Audio291833.this.showTrackInfo(this.audioItem, trackData);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row
	 * holds an item and that it is not a live stream; ringtones (type 1) also need telephony. Each
	 * failure shows its own long toast. On success SetRingtoneService receives the item, the
	 * playlist folder and the type. For example, on a device without a phone radio, type 1 is
	 * refused while types 2 and 4 proceed.
	 */
	private void setAsRingtone(int index, int type) {
		String extStorageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(extStorageState)) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(index)) {
					audioItem = this.playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG)
							.show();
					}
					else if (this.hasTelephony() || type != 1) {
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM", audioItem);
						service.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						service.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(service);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG)
				.show();
		}

	}

	/**
	 * Views are looked up lazily and cached; onStop and playTrackAt null some of these caches so
	 * the next call finds them again.
	 */
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the text is remembered even when the view
	 * cannot be found.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps type 1 to the ringtone label, 2 to notification sound and 4 to alarm sound; any other
	 * value throws IllegalArgumentException. The callers in this class pass only 1, 2 or 4.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		if (type != 4) {
			switch (type) {
				case 1:
					nameId = R.string.ringtone;
					break;

				case 2:
					nameId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}

		return this.getString(nameId);
	}

	/**
	 * Moves the activity's current index, hands the playlist to the service and starts the
	 * service's play action with TRACK_INDEX. When the service is not yet bound it binds with the
	 * same intent and returns, leaving control updates to onServiceConnected. Nothing is sent when
	 * there is no service or no adapter item at the position.
	 */
	private void playTrackAt(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setResumeRequested(false);
			Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", position);
			this.startService(serviceIntent);
			// Dropping the cached title view forces a fresh lookup on the next title update.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateControls();
		}
	}

	/**
	 * Installs the adapter on first use or hands it the current playlist, restores the scroll
	 * position that savePlaybackState stored under "listIndex", and then handles auto-play. An
	 * explicit autoPlayTrack wins over autoPlayPending, which plays row 0. Both are consumed only
	 * when a playlist and a service exist; otherwise onServiceConnected makes the same decision
	 * later.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio291833));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||: auto-play happens when the service is stopped, or
				// paused while it holds a different playlist, so a service that is playing is
				// never interrupted.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else {
				if (!this.autoPlayPending) {
					return;
				}

				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * A fixed, named preferences file, so the modes persist across activity instances that use
	 * this name. The list position is kept separately in this activity's own getPreferences(MODE_PRIVATE).
	 */
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.pelverel.lagupsssleman.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name. repeatMode is null only when there are no preferences,
	 * and only then do the list's mode, the service's mode and finally OFF apply.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getPlayerPreferences();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}

			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default; the list's and
	 * service's modes are used only when there are no preferences.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences prefs = this.getPlayerPreferences();
		Playlist.PlaylistMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.playlistMode;
			}

			if (this.audioService != null) {
				return this.audioService.getPlaylistMode();
			}

			shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when none is, since the layout manager returns -1) into
	 * the activity's private preferences, where refreshList reads it back. The player state name
	 * and current index are added when a playlist exists. Nothing is saved before the layout
	 * manager is created.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service whose playlist is the same playlist as the activity's; the
	 * controls, prev/next and the service receiver all depend on this test.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; on older versions the method returns true
	 * without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * 0 is TelephonyManager.PHONE_TYPE_NONE; when no TelephonyManager is available the device is
	 * treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view when the menu already exists; otherwise records the
	 * request so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshAction() {
		boolean startWhenReady;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}

		this.progressWhenReady = startWhenReady;
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call. When this playlist is playing in the service, it
	 * enables the bar and, once the player is prepared, sets its maximum to the duration, fills
	 * both time labels, fills the title if nothing meaningful is shown, and schedules
	 * progressUpdater in 1000 ms while playing. Otherwise it resets the bar, buttons, labels and
	 * title to the idle state.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is only filled when there is no view yet, no text, or the no_track
					// text, so a message set by a broadcast is not overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}

					int currentPos = this.audioService.getCurrentPosition();
					String currentText;
					// -1 means the service has no position; the bar and label then show 0 and
					// "0:00".
					if (currentPos != -1) {
						this.seekBar.setProgress(currentPos);
						currentText = TimeFormatter.format(currentPos);
					}
					else {
						this.seekBar.setProgress(0);
						currentText = "0:00";
					}

					this.setCurrentTimeText(currentText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek the service; setProgress calls from the updater and
						// broadcasts have fromUser false, so they cause no seek. The label follows
						// the drag even when another playlist is playing.
						if (fromUser && Audio291833.this.audioService != null) {
							if (Audio291833.this.isPlayingThisPlaylist()) {
								Audio291833.this.audioService.seekTo(progress);
							}

							Audio291833.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			// Idle state, used when there is no service or it holds another playlist; the rows are
			// redrawn so none of them keeps a playing state.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitleText(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Forces the label visible after stopping, since the blink may have left it hidden.
	 */
	private void stopBlinking() {
		if (this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the newly loaded playlist to the service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service holds no playlist, the loaded one is simply handed over. If it holds a
		// different playlist, the method returns without handing anything over, so playback of
		// another list is kept. For the same playlist, the loaded copy's current index is moved to
		// the item the service is playing. For example, with the service at index 4 playing X and
		// X now at row 6 of the loaded list, the check below fails and indexOf returns 6.
		if (this.audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it points at the playing item in
					// the loaded list too. Otherwise the item is looked up in the loaded list by
					// identity, then by URI, and -1 means it was not found.
					if (currentTrack == -1 || !AudioItem.areSame(loadedPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
						AudioItem servicePlayingItem = this.audioService.getCurrentItem();
						if (servicePlayingItem != null) {
							currentTrack = loadedPlaylist.indexOf(servicePlayingItem);
							if (currentTrack == -1) {
								currentTrack = loadedPlaylist.indexOfUri(servicePlayingItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					// Only a valid index is applied, so -1 leaves the loaded list's own current
					// index.
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The loaded copy takes the service's real playback state before it replaces the
				// service's list.
				loadedPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.playerType = 0;
		}
	}

	private static final int shuffleButtonId = R.id.indicator_shuffle;

	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * On connect it takes the service from the binder, refreshes the controls, starts blinking if
	 * this playlist is paused, reconciles the two playlists, runs pending auto-play and refreshes
	 * both indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio291833.this.audioService = (AudioService) binder.serviceReference.get();
			Audio291833.this.serviceBound = true;
			Audio291833.this.updateControls();
			if (Audio291833.this.audioService != null && Audio291833.this.isPlayingThisPlaylist() && Audio291833.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio291833.this.blinkHelper != null) {
					Audio291833.this.blinkHelper.start();
				}
			}

			if (Audio291833.this.playlist != null && Audio291833.this.audioService != null) {
				// canAutoPlay is computed before the activity may adopt servicePlaylist below, so
				// its same-playlist test uses the activity's own list.
				Playlist servicePlaylist = Audio291833.this.audioService.getPlaylist();
				// As in refreshList, a playing service is never interrupted.
				boolean canAutoPlay = Audio291833.this.audioService.isStopped() || Audio291833.this.audioService.isPaused() && !Audio291833.this.playlist.isSamePlaylist(servicePlaylist);

				// A non-empty service list of the same playlist replaces the activity's list, and
				// the adapter is pointed at it so rows show the service's order and index. An
				// empty or missing service list receives the activity's list instead. A different
				// non-empty playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio291833.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio291833.this.playlist = servicePlaylist;
						Audio291833.this.audioService.playerType = 0;
						Audio291833.this.audioService.setResumeRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio291833.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					Audio291833.this.audioService.setPlaylist(Audio291833.this.playlist);
					Audio291833.this.audioService.playerType = 0;
					Audio291833.this.audioService.setResumeRequested(false);
				}

				// An explicit track takes precedence over the pending auto-play of row 0, and both
				// flags are cleared whether or not playback started, so auto-play is tried only
				// once.
				if (Audio291833.this.autoPlayTrack >= 0) {
					if (canAutoPlay) {
						Audio291833.this.playTrackAt(Audio291833.this.autoPlayTrack);
					}
					Audio291833.this.autoPlayTrack = -1;
					Audio291833.this.autoPlayPending = false;
				}
				else if (Audio291833.this.autoPlayPending) {
					if (canAutoPlay) {
						Audio291833.this.playTrackAt(0);
					}
					Audio291833.this.autoPlayPending = false;
				}
			}

			Audio291833.this.updateShuffleIndicator(Audio291833.this.getShuffleMode());
			Audio291833.this.updateRepeatIndicator(Audio291833.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			Audio291833.this.serviceBound = false;
		}
	};
	/**
	 * True between onServiceConnected and onStop or a disconnect; playTrackAt binds when it is
	 * false.
	 */
	private boolean serviceBound = false;

	/**
	 * The refresh menu item while the menu shows it, null otherwise; show and hide of the spinner
	 * go through it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Cache sync task, cancelled and dropped in onStop.
	 */
	private AudioCacheSyncTask cacheTask;

	private AudioCacheController cacheItemHolder;

	/**
	 * When the cache service connects, its active file is set and this activity's own cache file
	 * is merged into it; disconnecting clears the bound flag and the cache holder.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio291833.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
			Audio291833.this.cacheBound = true;
			Audio291833.this.audioCacheService.setActiveFile("audio_cache.dat");
			Audio291833.this.audioCacheService.mergeCache("Audio291833_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio291833.this.cacheBound = false;
			Audio291833.this.cacheItemHolder = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Each run flips the current-time label between visible and invisible; it is started when
	 * playback of this playlist is paused, and stopBlinking ends it.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Audio291833.this.currentTimeView != null) {
				Audio291833.this.currentTimeView.setVisibility(Audio291833.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio291833.this.blinkVisible = !Audio291833.this.blinkVisible;
			}

		}
	});
	/**
	 * Refreshes the seek bar and current-time label from the service and reposts itself every 1000
	 * ms for as long as the service reports playing, so the chain ends by itself once playback
	 * stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio291833.this.audioService != null) {
				if (Audio291833.this.seekBar != null) {
					int currentPos = Audio291833.this.audioService.getCurrentPosition();
					if (currentPos != -1) {
						Audio291833.this.seekBar.setProgress(currentPos);
						Audio291833.this.setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else {
						Audio291833.this.seekBar.setProgress(currentPos);
						Audio291833.this.setCurrentTimeText("0:00");
					}

					if (Audio291833.this.audioService.isPlaying()) {
						Audio291833.this.seekBar.postDelayed(Audio291833.this.progressUpdater, 1000L);
					}

				}
			}
		}
	};
	private static final int repeatButtonId = R.id.indicator_repeat;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;

	/**
	 * Builds the row's context menu only for a valid row. The group id encodes the action (1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and the item id carries the row
	 * position, which onContextItemSelected reads back. Track info needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneEnabled && this.hasTelephony()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (this.notificationEnabled) {
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmEnabled) {
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareEnabled) {
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}

			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Negative positions are ignored; any other position starts that row through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			this.playTrackAt(position);
			String AnalyticsEventName = getEventName();
			String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 50) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionSound != -1) {
					this.startSetSound(this.pendingPermissionRequest, this.pendingPermissionSound);
				}
			}
			else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionSound = -1;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the view id. Play hands the playlist to the service and plays its current
	 * index (0 without a playlist); pause and stop send the service's actions. Prev and next go to
	 * the service only when it plays this playlist, otherwise they just move the activity's own
	 * index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 0;
					Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					serviceIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
					this.startService(serviceIntent);
					String AnalyticsEventName = getEventName();
					String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// A true result implies audioService is non-null, so the service call below is
				// safe to make.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffled here, so the next click turns
				// it off.
				if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				}
			}

		}
	}

	/**
	 * The group id selects the action and the item id is the row position; item id -1 goes to the
	 * superclass. Groups 1–4 and 6 come from this class's context menu; groups 11–19 cover
	 * download, playback and cache actions. Every handled group returns true whether or not its
	 * action ran.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				if (this.ringtoneEnabled) {
					// The write-settings grant is checked first; startSetSound then checks the
					// storage permission, so a request may pass through both permission flows.
					if (this.canWriteSettings()) {
						this.startSetSound(1, itemId);
					}
					else {
						this.startWriteSettingsRequest(1, itemId);
					}
				}
				return true;

			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.startSetSound(2, itemId);
					}
					else {
						this.startWriteSettingsRequest(2, itemId);
					}
				}
				return true;

			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.startSetSound(3, itemId);
					}
					else {
						this.startWriteSettingsRequest(3, itemId);
					}
				}
				return true;

			case 4:
				if (this.shareEnabled) {
					Intent shareIntent = null;
					int errorId;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = this.buildNowPlayingText(audioItem);
							// Uses the station name when the built text is empty.
							String shareText = nowPlaying.length() == 0
								? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor))
								: nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							errorId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
					}
					else {
						errorId = R.string.error_no_playlist;
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
						return true;
					}
				}
				return true;

			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Storing the item and showing dialog 3 makes onPrepareDialog start the
						// metadata fetch for it.
						this.pendingTrackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				return true;

			// Download then play: builds a play intent carrying the row, player type, playlist id,
			// manager prefix, title, and a nested PendingIntent that reloads the playlist file,
			// and gives it to the download as the autoplay action. Without a bound cache service
			// the same request goes by intent with AUTOPLAY true. Live streams and non-cacheable
			// items do nothing.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code because intents that differ
						// only in extras are matched by request code; reusing one could return an
						// earlier PendingIntent with another row's TRACK_INDEX.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.pelverel.lagupsssleman.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX", Audio291833_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", title);
						}

						Intent loadIntent = Audio291833_PlaylistManager.buildLoadIntent(this, "Audio291833_playlist.json");
						playIntent.putExtra(
							"com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent(
									"com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(downloadIntent);
							}

							String eventLabel = getEventName();
							this.getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			// Queues the download without autoplay, through the bound service when there is one,
			// otherwise by intent with AUTOPLAY false.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(audioItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				return true;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			// Both groups start the row the same way a row click does.
			case 14:
			case 15:
				this.playTrackAt(itemId);
				String eventLabel = getEventName();
				this.getActivityTitleForAnalytics();
				return true;

			// Pause acts only when the row is the current one in the playlist the service is
			// playing; resume is cleared first.
			case 16:
				if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 0;
					this.audioService.setResumeRequested(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return true;
				}
				return true;

			// Stop follows the same rule as pause.
			case 17:
				if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 0;
					this.audioService.setResumeRequested(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return true;
				}
				return true;

			// Restart: for the current row of the playing playlist it seeks to 0 and resets the
			// stored progress; for any other row it only resets the stored progress, and only with
			// a bound cache service. The rows are redrawn when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 0;
						this.audioService.setResumeRequested(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						}

						changed = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			// Deletes the cached file, through the bound cache service when there is one,
			// otherwise with a DELETE intent.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCache(audioItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog and menu state,
	 * decides auto-play, and gets the playlist: it starts a load for an expandable playlist or
	 * builds it from resource arrays at once. If the manager is already loading, for example after
	 * a rotation, no new request is made and the result arrives by broadcast once onStart
	 * registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio291833_activity_title);
		// Clearing the inflated id keeps the id from the controls layout itself, so views inside
		// it are found by their own ids.
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View musicControls = viewStub.inflate();
			if (musicControls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(shuffleButtonId);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) this.findViewById(repeatButtonId);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			// -1 means not yet fetched. The value from getDefaultStationId is later passed to
			// StationNames.getName as the fallback share text.
			this.accentColor = StationNames.getDefaultStationId(this);
		}

		boolean gettingTrackInfo;
		// A restored pending item counts as a fetch in progress, so the load below uses a maximum
		// age of 0.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent i = this.getIntent();
		boolean fromNotification;
		if (i != null) {
			// The auto-play row is read only on a fresh start, so a rotation does not play it
			// again.
			if (savedInstanceState == null) {
				this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}

		// Launches from a notification and recreated activities do not auto-play.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;
		if (!Audio291833_PlaylistManager.isLoading(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio291833_track_types, R.array.Audio291833_track_files);
			if (this.playlistIsExpandable) {
				this.needRefresh = true;
				// 86,400,000 ms is 24 hours; 0 is passed while track info is shown or being
				// fetched.
				this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.cacheKey = "Audio291833/playlist_774842_495624_291833";
				builder = builder.fromResources(
					this, R.array.Audio291833_track_files, R.array.Audio291833_track_titles, R.array.Audio291833_track_descriptions, R.array.Audio291833_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				Playlist playlist = builder.build();
				this.playlist = playlist;
				this.refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio291833_track_types, R.array.Audio291833_track_files);
				this.needRefresh = this.playlistIsExpandable;
			}

			if (Audio291833_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the text colour from the toolbar theme;
		// onToolbarSwatchReady calls it again with a real colour later.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog gettingInfoDialog;
		switch (id) {
			case 2:
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				gettingInfoDialog = (new android.support.v7.app.AlertDialog.Builder(this))
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							Audio291833.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio291833.this.showingTrackInfo = false;
						}
					})
					.create();
				return gettingInfoDialog;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling with interruption stops the running fetch; removeDialog makes
						// the next request create a fresh dialog.
						if (Audio291833.this.trackInfoTask != null) {
							Audio291833.this.trackInfoTask.cancel(true);
							Audio291833.this.trackInfoTask = null;
							Audio291833.this.pendingTrackInfoItem = null;
							Audio291833.this.removeDialog(3);
						}

					}
				});
				gettingInfoDialog = progressDialog;
				return gettingInfoDialog;

			default:
				gettingInfoDialog = super.onCreateDialog(id);
				return gettingInfoDialog;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh:
				this.savePlaybackState();
				this.expandPlaylist();
				String eventName = getEventName();
				String activityTitle = this.getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				consumed = true;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.share:
				String nowPlaying = "";
				// A prepared service supplies its now-playing text unless that is the no_track
				// text, plus the URI of a remote current item; otherwise the playlist's current
				// item is used; an empty result falls back to the station name.
				if (this.audioService != null && this.audioService.isPrepared()) {
					AudioItem audioItem;
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, trackTitle);
					}

					audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}

						nowPlaying = nowPlaying + audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = this.playlist.getCurrentItem();
					nowPlaying = this.buildNowPlayingText(audioItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				this.startActivity(shareIntent);
				consumed = true;
		}

		if (!consumed && super.onOptionsItemSelected(item)) {
			return true;
		}
		else {
			return consumed;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView;
				View headerView;
				View lineView;
				TextView valueView;
				textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					}
					else {
						title = this.getString(R.string.track_has_no_title);
					}

					textView.setText(title);
				}

				headerView = this.trackInfoView.findViewById(R.id.artist_heading);
				lineView = this.trackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null) {
						valueView.setText(this.trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headerView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null) {
						valueView.setText(this.trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headerView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null) {
						valueView.setText(this.trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null) {
						valueView.setText(this.trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headerView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (valueView != null) {
						valueView.setText(this.trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the view has its size, otherwise
						// scrollTo would have no content height to scroll within.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio291833.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			if (this.pendingTrackInfoItem != null) {
				AudioItem audioItem = this.pendingTrackInfoItem;
				if (audioItem.type.isLiveStream()) {
					// A URI equal to lastBadHtml is not fetched again; the empty result is shown
					// at once.
					if (this.isNewHtml(audioItem.uri)) {
						this.pendingTrackInfoItem = audioItem;
						MetadataTask.Listener callback = new Audio291833.AudioItemTrackInfoCallback(audioItem);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else {
						this.showTrackInfo(audioItem, TrackData.empty());
					}
				}
				else {
					this.pendingTrackInfoItem = audioItem;
					final AudioItemTrackInfoCallback callback = new Audio291833.AudioItemTrackInfoCallback(audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						this.trackInfoTask = task;

						try {
							String assetPath = audioItem.uri;
							String assetFolder = this.playlist.folder;
							// With folder "audio" and URI "a.mp3" the asset opened is
							// "audio/a.mp3"; a null or empty folder uses "a.mp3".
							String fileName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetPath : assetPath;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
						}
						catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										callback.onTrackData(null);
									}
								});
							}
						}
					}
					else {
						LocalMetadataTask task = new LocalMetadataTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else if (this.handler != null) {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed in a posted runnable.
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio291833.this.removeDialog(3);
					}
				});
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleSub = shuffleModeMenu.getSubMenu();
			if (shuffleSub != null) {
				Playlist.PlaylistMode shuffleMode = this.getShuffleMode();
				MenuItem checkedItem = shuffleSub.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatSub = repeatModeMenu.getSubMenu();
			if (repeatSub != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int repeatMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = repeatSub.findItem(repeatMenuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionSound, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionSound, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingPermissionSound, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionRequest = -1;
		this.pendingPermissionSound = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio291833_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.audioPlayerType = PodcastPreferences.getPlayerType(this);
		Intent serviceIntent;
		// Both flags are checked so a bind already requested by playTrackAt is not repeated before
		// onServiceConnected sets serviceBound.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			serviceIntent = new Intent("com.pelverel.lagupsssleman.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED");
			filter.addAction("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelverel.lagupsssleman.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistIsExpandable && !Audio291833_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED install the manager's current
	 * playlist, keep the stored shuffle and repeat modes, sync it with the service and refresh the
	 * list and indicators; LOADED also saves it again and refreshes controls and blinking.
	 * NOT_LOADED falls back to expanding. EXPANDED and an ERROR_EXPANDING status hide the spinner;
	 * SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when there is a service whose
				// playlist is missing or is the same as the old list.
				boolean matchesLoaded = true;
				if (Audio291833.this.audioService == null
					|| Audio291833.this.audioService.getPlaylist() != null && !Audio291833.this.audioService.getPlaylist().isSamePlaylist(Audio291833.this.playlist)) {
					matchesLoaded = false;
				}

				// The modes are read before the playlist is replaced, so the loaded list's own
				// modes are overwritten by the stored ones.
				Playlist.RepeatMode oldRepeatMode = Audio291833.this.getRepeatMode();
				Playlist.PlaylistMode oldShuffleMode = Audio291833.this.getShuffleMode();
				Playlist loadedPlaylist = Audio291833_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio291833.this.playlist = loadedPlaylist;
					Audio291833.this.playlist.repeatMode = oldRepeatMode;
					Audio291833.this.playlist.playlistMode = oldShuffleMode;
					Audio291833.this.syncServicePlaylist(Audio291833.this.playlist);
					Audio291833.this.refreshList();
					Audio291833.this.updateShuffleIndicator(Audio291833.this.getShuffleMode());
					Audio291833.this.updateRepeatIndicator(Audio291833.this.getRepeatMode());
					Audio291833.this.savePlaylist();
					if (matchesLoaded) {
						Audio291833.this.audioService.setPlaylist(Audio291833.this.playlist);
						Audio291833.this.audioService.playerType = 0;
					}

					Audio291833.this.updateControls();
					if (Audio291833.this.audioService != null && Audio291833.this.isPlayingThisPlaylist()
						&& Audio291833.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio291833.this.blinkHelper != null) {
						Audio291833.this.blinkHelper.start();
					}

				}

			}
			else if ("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio291833.this.expandPlaylist();
			}
			else if ("com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesLoaded = true;
				if (Audio291833.this.audioService == null
					|| Audio291833.this.audioService.getPlaylist() != null && !Audio291833.this.audioService.getPlaylist().isSamePlaylist(Audio291833.this.playlist)) {
					matchesLoaded = false;
				}

				Playlist.RepeatMode oldRepeatMode = Audio291833.this.getRepeatMode();
				Playlist.PlaylistMode oldShuffleMode = Audio291833.this.getShuffleMode();
				Playlist loadedPlaylist = Audio291833_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio291833.this.playlist = loadedPlaylist;
					Audio291833.this.playlist.repeatMode = oldRepeatMode;
					Audio291833.this.playlist.playlistMode = oldShuffleMode;
					Audio291833.this.syncServicePlaylist(Audio291833.this.playlist);
					Audio291833.this.refreshList();
					Audio291833.this.updateShuffleIndicator(Audio291833.this.getShuffleMode());
					Audio291833.this.updateRepeatIndicator(Audio291833.this.getRepeatMode());
					if (matchesLoaded) {
						Audio291833.this.audioService.setPlaylist(Audio291833.this.playlist);
						Audio291833.this.audioService.playerType = 0;
					}

				}

				Audio291833.this.hideRefreshAction();
			}
			else if (!"com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.pelverel.lagupsssleman.Audio291833.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status is not a constant
					// name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							Audio291833.this.hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions; it takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action)) {
			}

		}
	}

	/**
	 * Acts only while this playlist is the one in the service, so broadcasts about other playlists
	 * leave this screen alone. It updates buttons, title, seek bar and blinking on state changes,
	 * moves the bar on position changes, sets the title on text changes and shows error messages;
	 * TRACK_CHANGED needs no action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio291833.this.isPlayingThisPlaylist()) {
				RecyclerView.Adapter adapter;
				if ("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
					intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or not a constant name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					switch (playbackState) {
						case Preparing:
							if (Audio291833.this.audioService != null) {
								Audio291833.this.setTrackTitleText(Audio291833.this.audioService.getNowPlayingText());
							}

							Audio291833.this.updatePlayPauseButtons(true);
							Audio291833.this.stopBlinking();
							if (Audio291833.this.seekBar != null) {
								Audio291833.this.seekBar.setProgress(0);
							}

							Audio291833.this.setCurrentTimeText("0:00");
							break;

						case Stopped:
							if (Audio291833.this.seekBar == null) {
								Audio291833.this.seekBar = (SeekBar) Audio291833.this.findViewById(R.id.seekbar);
							}

							if (Audio291833.this.seekBar != null) {
								Audio291833.this.seekBar.setProgress(0);
							}

							Audio291833.this.setCurrentTimeText("0:00");
							Audio291833.this.updatePlayPauseButtons(false);
							Audio291833.this.stopBlinking();
							// The title is cleared only when it shows something other than
							// no_track.
							if (Audio291833.this.statusText != null && !Audio291833.this.statusText.equals(Audio291833.this.getString(R.string.no_track))) {
								Audio291833.this.setTrackTitleText("");
							}
							break;

						case Playing:
							Audio291833.this.updateControls();
							Audio291833.this.updatePlayPauseButtons(true);
							Audio291833.this.stopBlinking();
							break;

						case Paused:
							Audio291833.this.updatePlayPauseButtons(false);
							if (Audio291833.this.blinkHelper != null) {
								Audio291833.this.blinkHelper.start();
							}
							break;

						default:
							break;
					}

					// Redrawn after every state change so the rows reflect the new playing, paused
					// or stopped state.
					adapter = Audio291833.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio291833.this.seekBar != null) {
						int position = intent.getIntExtra("com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
						Audio291833.this.seekBar.setProgress(position);
						Audio291833.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
					// A non-empty text is blanked when the service is stopped and a real title is
					// already shown; an empty or missing text becomes no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (Audio291833.this.audioService != null && Audio291833.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio291833.this.statusText != null
							&& !Audio291833.this.statusText.equals(Audio291833.this.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					else {
						nowPlaying = Audio291833.this.getString(R.string.no_track);
					}

					Audio291833.this.setTrackTitleText(nowPlaying);
				}
				else if (!"com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED".equals(action) && "com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
					if (error != null) {
						Audio291833.this.setTrackTitleText(error);
					}
				}
			}
		}
	}

	/**
	 * Background pass that aligns the cache records for each playlist row with the files on disk
	 * and with current playback, then redraws the list if anything changed. The audio field must
	 * be set before execute, because doInBackground reads it without a check. Cancelling stops the
	 * loop and suppresses the redraw.
	 */
	final class AudioCacheSyncTask extends AsyncTask {
		Audio291833 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.audio.playlist;
			boolean changed = false;
			if (playlist != null && this.audio.audioCacheService != null) {
				// keepCache decides whether cached files are kept; autoDownload decides whether
				// queued rows are re-queued.
				boolean keepCache = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.audio.audioService != null) {
					boolean isPlayingThisPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
					// When another playlist is playing, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem playingItem = isPlayingThisPlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.audio.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.audio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameAs(playingItem);
							if (this.audio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
								// A row marked cached whose file is missing, or whose caching is
								// disabled, is unmarked. A DOWNLOADED row not yet marked becomes
								// cached if its file exists and caching is enabled, and is reset
								// to NONE otherwise.
								if (cacheItem.cached) {
									if (!(keepCache && this.audio.cachedFileExists(cacheItem.fileName))) {
										this.audio.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCache && this.audio.cachedFileExists(cacheItem.fileName)) {
										this.audio.audioCacheService.setItemCached(uri, true);
									}
									else {
										this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, QUEUED rows are queued again if cacheable
								// and not live; PLAYING or STREAMING rows that are not the item
								// actually playing become STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										this.audio.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isPlayingItem)) {
									this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The row really playing gets STREAMING or PLAYING according to the
							// service, or PAUSED when paused; other states leave it unchanged.
							if (isPlayingThisPlaylist && isPlayingItem) {
								if (this.audio.audioService.isPlaying()) {
									if (this.audio.audioService.isStreaming()) {
										this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (this.audio.audioService.isPaused()) {
									this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; rows that are neither cached nor
					// DOWNLOADED are skipped.
					int count = this.audio.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.audio.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.audio.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.audio.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (keepCache && this.audio.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									this.audio.audioCacheService.setItemCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (keepCache && this.audio.cachedFileExists(cacheItem.fileName)) {
										this.audio.audioCacheService.setItemCached(uri, true);
									}
									else {
										this.audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (this.audio.playlist != null) {
				AudioCacheService cacheService = this.audio.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean result = (Boolean) object;
			// The list is redrawn only for a finished, uncancelled pass that changed something.
			if (!this.isCancelled() && result && this.audio.recyclerView != null) {
				RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
