/*
 * Shows a list of audio tracks with a transport bar (play, pause, previous, next, seek bar,
 * shuffle and repeat toggles) and drives a bound AudioService by sending it start-service intents.
 * It follows the service's state through local broadcasts that AudioServiceReceiver turns into UI
 * updates. The playlist is either built on the spot from resource arrays or, when it is
 * expandable, loaded, expanded and saved by the playlist manager service, whose results arrive in
 * PlaylistManagerReceiver. onStart binds the player and registers the receivers, and onStop
 * unbinds, unregisters and saves the playlist. Long-pressing a row offers ringtone, notification
 * or alarm use behind a write-settings then storage permission chain, sharing, or a track info
 * dialog filled by background metadata tasks. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's and the service's playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio291836
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean logEnabled = true;
  /**
   * Shared checker used only by isParentReachable, which asks it about the "material" parent.
   */
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop so a stale task cannot refresh the list after the activity
   * stops.
   */
  private Audio291836.CacheSyncTask cacheSyncTask;
  /**
   * Root of the track info dialog (id 2). It is inflated in onCreateDialog, filled in
   * onPrepareDialog, and its scroll offset is read in onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * The trackInfo* values are the text shown by the track info dialog. showTrackInfo fills them,
   * onSaveInstanceState stores them, and onCreate reads them back so a recreated dialog shows the
   * same content and scroll position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched while the progress dialog (id 3) is up. It is saved as
   * "GettingTrackInfo", and onCreate treats a restored non-null value as info still pending.
   */
  AudioItem pendingItem;
  /**
   * Background metadata fetch for pendingItem. It is cancelled when the progress dialog is
   * cancelled or the activity is destroyed, and cleared by showTrackInfo when results arrive.
   */
  MetadataTask metadataTask;
  /**
   * Compared against a live stream's uri by isNewTrackHtml to decide whether stream metadata must
   * be fetched. It is volatile because metadata callbacks may run off the main thread, and it
   * survives recreation through the saved state.
   */
  volatile String lastHtml;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand. It
   * gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh launch not opened from a notification. The first of
   * onServiceConnected and refreshPlaylistAdapter that has both a playlist and a service consumes
   * it and plays track 0.
   */
  private boolean autoPlayPending;
  /**
   * Set when a non-configuration instance is retained across recreation, and cleared again in
   * onPause.
   */
  private boolean configurationRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item. It stays null until onCreateOptionsMenu runs, and is set back to null
   * when the refresh action is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * A refresh animation requested before the menu existed. onCreateOptionsMenu replays it, and
   * onSaveInstanceState keeps it across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh action stays in the options menu. It is set when the playlist is
   * expandable.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  /**
   * The playlist shown by the list. When the service already holds the same playlist,
   * onServiceConnected replaces this with the service's own instance so both share the current
   * index.
   */
  private Playlist playlist;
  private AudioCacheController serviceConnectionHolder;
  int defaultColor = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
   * compares it with the no_track string to decide whether a real title is shown.
   */
  private String statusText;
  /**
   * Action (1 ringtone, 2 notification, 3 alarm) and playlist position kept across the permission
   * dialogs and system screens. -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * A single Toast is reused so a new message replaces the one on screen instead of queuing behind
   * it.
   */
  private Toast toast = null;
  /**
   * normalColor tints active controls and accentColor tints inactive shuffle and repeat
   * indicators. Both start as translucent white, and applyToolbarTheme replaces them.
   */
  private int normalColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  private AudioService audioService;
  /**
   * serviceBound is set by the connection callback, while bindPending marks a bindService call
   * still waiting for it. onStop unbinds when either is set, so a bind that never connected is
   * still released.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Menu switches checked by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
   * All of them start enabled.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so it posts to that thread's looper. It is used to
   * move dialog work out of metadata callbacks.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded at the end of onCreate, or -1 if no display was returned.
   */
  private int lastRotation = -1;
  
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 for none.
   * It is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinderOfType)
    {
      // The binder carries a reference to the service object. The code below checks audioService
      // for null before it uses it.
      audioService = ((AudioService)((ServiceBinder)serviceBinderOfType).serviceReference.get());
      serviceBound = true;
      // Refresh the seek bar, times, title and buttons now that the service state can be read.
      updateProgressUi();
      // A paused session of this same playlist resumes the blinking time label, because the Paused
      // broadcast may have arrived while no service was known.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Auto play may only start when the service is stopped, or paused on a different playlist.
        // This keeps an open session of this playlist from restarting. For example, if the service
        // is paused on this same list, canAutoPlay is false and the pending auto play is dropped.
        boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(servicePlaylist)));
        // An empty service takes the activity's playlist as-is, and any pending resume request is
        // cleared.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setResumeRequested(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          // Adopt the service's instance so the activity and the service share one current index
          // and one state, then rebind the adapter to it.
          playlist = servicePlaylist;
          audioService.playerType = 0;
          audioService.setResumeRequested(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit autoPlayTrack wins over autoPlayPending. Both flags are cleared even when
        // canAutoPlay is false, so each fires at most once.
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
      // Indicators reflect the stored preferences, which may differ from the service's playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared. audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinderOfType)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)serviceBinderOfType).serviceReference.get());
      cacheBound = true;
      // Point the bound cache service at its shared cache file, then merge this activity's own
      // cache file into it.
      cacheService.setActiveFile("audio_cache.dat");
      cacheService.mergeCache("Audio291836_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      serviceConnectionHolder = null;
    }
  };
  // Toggles the current time label on and off while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Visibility 0 is VISIBLE and 4 is INVISIBLE. Using INVISIBLE keeps the label's space so
        // the bar does not shift while it blinks. Each tick flips blinkVisible for the next one.
        currentTimeView.setVisibility(Audio291836.this.blinkVisible ? 0 : 4);
        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Copies the service's position into the seek bar and time label, then reposts itself every 1000
   * ms for as long as the service reports playing. After a pause or stop the chain ends until
   * updateProgressUi starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPosition = audioService.getCurrentPosition();
          // -1 from getCurrentPosition means no position is known, so the label falls back to
          // "0:00".
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item. The title gets a bracketed list of whichever of album,
   * artist and year are non-empty, in that order. For example title "Song", no album, artist "X"
   * and year "1999" give "Song (X, 1999)". Remote items append their uri after a space. An
   * untitled item uses its uri alone, and the result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String nowPlayingText = "";
    if (audioItem != null)
    {
      String audioTitle = audioItem.title;
      boolean titleExists = (audioTitle != null) && (audioTitle.length() > 0);
      if (titleExists)
      {
        String audioAlbum = audioItem.album;
        String audioArtist = audioItem.artist;
        String audioYear = audioItem.year;
        boolean albumExists = (audioAlbum != null) && (audioAlbum.length() > 0);
        boolean artistExists = (audioArtist != null) && (audioArtist.length() > 0);
        boolean yearExists = (audioYear != null) && (audioYear.length() > 0);
        // The bracket is added only when at least one detail exists, so a title with no details
        // stays bare.
        if ((albumExists) || (artistExists) || (yearExists))
        {
          String details = audioTitle + " (";
          if (albumExists)
          {
            details += audioAlbum;
            if (artistExists) {
              details += (", " + audioArtist);
            }
            if (yearExists) {
              details += (", " + audioYear);
            }
          }
          else if (artistExists)
          {
            details += audioArtist;
            if (yearExists) {
              details += (", " + audioYear);
            }
          }
          else if (yearExists)
          {
            details += audioYear;
          }
          audioTitle = details + ")";
        }
        if (audioItem.isRemote()) {
          nowPlayingText = (audioTitle.length() > 0 ? audioTitle + " " : audioTitle) + audioItem.uri;
        } else {
          nowPlayingText = audioTitle;
        }
      }
      else
      {
        String audioUri = audioItem.uri;
        if ((audioUri != null) && (audioUri.length() > 0)) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { nowPlayingText });
  }
  
  private void checkStoragePermissionAndSet(int action, int index)
  {
    // Stored first so the rationale dialog and onRequestPermissionsResult can act on the same
    // request later.
    pendingRequestCode = action;
    pendingRequestArg = index;
    // A result other than 0 (PERMISSION_GRANTED) means storage access is still missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // When a rationale should be shown, the system request is made only after the user presses
        // OK. The action value is also used as the request code, matching cases 1 to 3 in
        // onRequestPermissionsResult.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int buttonId)
          {
            switch (buttonId)
            {
            // -1 is the positive button and -2 the negative one. Both buttons share this listener
            // through showConfirmDialog.
            case -1: 
              ActivityCompat.requestPermissions(Audio291836.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case -2: 
              pendingRequestCode = -1;
              pendingRequestArg = -1;
              break;
            default: 
              pendingRequestCode = -1;
              pendingRequestArg = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, action);
      }
    } else {
      // Permission is already held, so the action maps straight to its RingtoneManager type and
      // the pending values are cleared.
      switch (action)
      {
      case 1: 
        setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
      }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the latter triggers expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long age)
  {
    Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.action.LOAD", null, this, Audio291836_PlaylistManager.class);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291836_playlist.json");
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
    startService(intent);
  }
  
  /**
   * Completion point for the metadata tasks. It clears the fetch state at once, then posts to the
   * handler so the progress dialog (3) is removed and the info dialog (2) is shown on the
   * handler's thread.
   */
  void showTrackInfo(final AudioItem item, final TrackData data)
  {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String shoutcast = "";
          // TrackData.empty() is compared by reference. Only a real result adds the stream's song
          // line under the title and builds the status, listener and bitrate block.
          if ((data != null) && (data != TrackData.empty()))
          {
            String nl = System.getProperty("line.separator");
            // The stream's current song is appended below the item title after a blank line only
            // when it is non-empty.
            trackInfoTitle = (data.getSongTitle().length() > 0 ? item.title + nl + nl + data.getSongTitle() : item.title);
            shoutcast = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners) }) + nl + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(data.peakListeners) }) + nl + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(data.maxListeners) }) + nl + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(data.bitrate) });
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked so values from a previously shown track are not
          // reused. onPrepareDialog then hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL and any unknown mode show the shuffle icon in the inactive accentColor. SHUFFLE
   * switches the tint to normalColor.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode shuffle)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffle)
      {
      case SEQUENTIAL: 
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Applies a shuffle mode to both the local list and the service's list, updates the indicator,
   * stores the mode under "PLAYLIST_MODE" and shows the status toast if one is given. The options
   * menu passes null, so no toast appears there.
   */
  private void setPlaylistMode(Playlist.PlaylistMode mode, String status)
  {
    if (playlist != null)
    {
      playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
        // Shuffling reorders the items, so the list must redraw.
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
    Playlist service = audioService != null ? audioService.getPlaylist() : null;
    if (service != null)
    {
      service.playlistMode = mode;
      // The service's list is shuffled only when it is not already in the same order as the local
      // one, for example when it is a separate instance that has not been reordered.
      if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((playlist == null) || (!service.hasSameOrder(playlist)))) {
        service.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode read right afterwards sees the new value.
        editor.commit();
      }
    }
    if ((status != null) && (status.length() > 0)) {
      showToast(status);
    }
  }
  
  /**
   * OFF uses the plain repeat icon in accentColor. ONE_TRACK uses the repeat-one icon and
   * ALL_TRACKS the plain icon, both in normalColor. An unknown mode falls back to the OFF look.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeat)
      {
      case OFF: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Sets the repeat mode on the service and the local playlist, refreshes the indicator, stores
   * "REPEAT_MODE" and shows the status toast if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String status)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIndicator(repeat);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }
    if ((status != null) && (status.length() > 0)) {
      showToast(status);
    }
  }
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler)
  {
    // The same click listener is given to both buttons, so callers tell them apart by the button
    // id.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelHandler).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and while the service
   * holds this activity's playlist, so a session of another list still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showStop = (playing) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showStop) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showStop) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private boolean isCachedFileAvailable(String path)
  {
    // Resolves the stored name to a path through the cache service and checks the file on disk. It
    // is false when the cache service is not bound or the name is null or empty.
    return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(cacheService.getFilePath(path)).exists());
  }
  
  private boolean isNewTrackHtml(String html)
  {
    return (html != null) && (!html.equals(lastHtml));
  }
  
  /**
   * Asks the user before opening the system write-settings screen for this package. The result
   * comes back to onActivityResult under request code 50, which then continues with the storage
   * permission check.
   */
  private void requestWriteSettingsPermission(int action, int arg)
  {
    pendingRequestCode = action;
    pendingRequestArg = arg;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int buttonId)
      {
        switch (buttonId)
        {
        case -1: 
          // The shared dialog listener gets -1 for the positive button, which starts the system
          // screen. Any other button drops the pending request.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.pelverel.lagupsssleman"));
          startActivityForResult(intent, 50);
          break;
        case -2: 
          pendingRequestCode = -1;
          pendingRequestArg = -1;
          break;
        default: 
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }
  
  // Hands the updated playlist to the audio service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist updatedPlaylist)
  {
    if ((audioService != null) && (updatedPlaylist != null))
    {
      Playlist existingPlaylist = audioService.getPlaylist();
      if (existingPlaylist != null)
      {
        // If the service still holds this activity's current list, no index search is needed and
        // only the state is copied below.
        Playlist.prepare();
        if (!existingPlaylist.isEqualTo(playlist))
        {
          // A list that is not the same playlist as the service's leaves the service untouched.
          // The early return also skips setPlaylist.
          if (!existingPlaylist.isSamePlaylist(updatedPlaylist)) {
            return;
          }
          // The service's own index is kept only while it points at the item the service is
          // actually playing in the new list too. Otherwise that item is searched for in the new
          // list, first as the same item and then by uri, so a reordered or re-expanded list still
          // marks the right track.
          int index = existingPlaylist.getCurrentIndex();
          // For example, if the service is at index 3 playing item A and the new list holds A at
          // index 5, index 3 no longer matches. indexOf then finds 5 and the new list's cursor
          // moves there.
          if ((index == -1) || (!AudioItem.areSame(updatedPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem trackInfo = audioService.getCurrentItem();
            if (trackInfo != null)
            {
              index = updatedPlaylist.indexOf(trackInfo);
              if (index == -1) {
                index = updatedPlaylist.indexOfUri(trackInfo.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (updatedPlaylist.isValidIndex(index)) {
            updatedPlaylist.setCurrentIndex(index);
          }
        }
        // Carries the service's playback state into the list handed to it, so the row markers do
        // not reset.
        updatedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(updatedPlaylist);
      audioService.playerType = 0;
    }
  }
  
  private void showToast(String message)
  {
    // Null and empty messages are ignored.
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * With -1 the foreground colour is taken from the toolbar theme attribute. If that attribute is
   * missing, normalColor keeps its previous value. accentColor is then derived from normalColor as
   * the theme's inactive shade, and both are applied to the control views.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        normalColor = color;
      }
    }
    else
    {
      normalColor = color;
    }
    accentColor = normalColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), normalColor);
    }
    ImageView imageButton = (ImageView)findViewById(R.id.play);
    if (imageButton != null) {
      imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView)findViewById(R.id.pause);
    if (imageButton != null) {
      imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    imageButton = (ImageView)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
  }
  
  private void setAsRingtoneOrSound(final int position, final int ringtoneType)
  {
    // Checks, in order, that external storage is mounted, that a playlist exists, that the
    // position holds an item, that the item is not a live stream, and that a ringtone (type 1) is
    // only set on a device with phone support. The work itself is handed to SetRingtoneService
    // with the item, its folder and the type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  /**
   * Moves the playlist cursor, then gives the service the playlist and a play intent with
   * TRACK_INDEX. Nothing is sent unless the adapter yields an item for the index and a service is
   * connected.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem selected = adapter != null ? adapter.getItem(index) : null;
    if ((selected != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setResumeRequested(false);
      Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      svcIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", index);
      startService(svcIntent);
      // Dropping the cached view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // If the service is not bound yet, bind it with BIND_AUTO_CREATE (1). onServiceConnected
      // then refreshes the UI; otherwise refresh now.
      if (!serviceBound)
      {
        bindPending = true;
        bindService(svcIntent, playerConnection, 1);
      }
      else
      {
        updateProgressUi();
      }
    }
  }
  
  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  private static String getEventAction()
  {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Cases 1, 2 and 4 match RingtoneManager's ringtone, notification and alarm types. Any other
   * value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String result = "";
    switch (ringtoneType)
    {
    case 1: 
      result = getString(R.string.ringtone);
      break;
    case 2: 
      result = getString(R.string.notification_sound);
      break;
    case 4: 
      result = getString(R.string.alarm_sound);
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }
  
  private void setTrackTitle(String titleText)
  {
    // statusText is updated even when the view cannot be found, so later comparisons and saved
    // state stay current.
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }
  
  /**
   * Starts a fresh expansion of the playlist from the resource arrays. An empty playlist carrying
   * the current modes and owner class is handed to the manager through its static current
   * playlist, the EXPAND intent carries the resource ids and asks for a save afterwards, and the
   * refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291836_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.cacheKey = "Audio291836/playlist_774842_495624_291836";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.playlistMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio291836_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291836_track_files);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291836_track_titles);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291836_track_descriptions);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291836_track_types);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291836_playlist.json");
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Binds the adapter to the current playlist, creating it on first use, and restores the scroll
   * position saved as "listIndex". It then runs the same one-shot auto play rules as
   * onServiceConnected, whichever of the two runs first with both a playlist and a service.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291836));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto play only when the service is stopped, or paused on a different playlist.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!canPlay))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Without a pending auto play, return before the flag reset below. The reset is only
        // needed when something was consumed.
        if (!autoPlayPending) {
          return;
        }
        boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!canPlay))) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  private SharedPreferences getAudioPreferences()
  {
    // A fixed preference file name, separate from getPreferences, which holds list position and
    // player state per activity. Shuffle and repeat keys are stored here.
    SharedPreferences prefs = getSharedPreferences("com.pelverel.lagupsssleman.AudioActivity", MODE_PRIVATE);
    return prefs;
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.RepeatMode repeat = null;
    if (prefs != null) {
      // Enum.valueOf never returns null; it throws on an unknown name. So the fallbacks below run
      // only when the preferences object is null.
      repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeat == null)
    {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }
    return repeat;
  }
  
  private Playlist.PlaylistMode getShuffleMode()
  {
    SharedPreferences prefs = getAudioPreferences();
    Playlist.PlaylistMode shuffle = null;
    if (prefs != null) {
      // Defaults to SEQUENTIAL when nothing is stored. As with repeat mode, the fallback chain
      // only runs without a preferences object.
      shuffle = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (shuffle == null)
    {
      if (playlist != null) {
        shuffle = playlist.playlistMode;
      } else if (audioService != null) {
        shuffle = audioService.getPlaylistMode();
      } else {
        shuffle = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }
  
  /**
   * Stores the first fully visible row (0 when none is fully visible) and, when a playlist exists,
   * its player state name and current index. It runs on pause and before a refresh.
   */
  void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingCurrentPlaylist()
  {
    // True only when both exist and the service holds the same playlist as the activity. Most UI
    // updates and all incoming player broadcasts depend on this.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Writing system settings needs the runtime special permission only from API level 23.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing manager is treated as having phone support. Phone type 0 (PHONE_TYPE_NONE) means
    // the device cannot place calls, which hides and blocks the ringtone option.
    boolean hasTelephony = (telephony == null) || (telephony.getPhoneType() != 0);
    return hasTelephony;
  }
  
  private void startRefreshAnimation()
  {
    // The flag marks an animation still to be shown. It is cleared as soon as the menu item exists
    // to expand; otherwise onCreateOptionsMenu replays it.
    refreshAnimating = true;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    }
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }
  
  /**
   * Looks up the seek bar again on every call, because onStop clears it. The bar is enabled only
   * while the service holds this playlist. Then the maximum becomes the duration, the title is
   * filled if none is shown yet, position and total times are written, and progressRunnable starts
   * when playing. In any other state everything is reset to "0:00" and the no_track title.
   */
  private void updateProgressUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        boolean isLoaded = audioService.isPrepared();
        if (isLoaded)
        {
          seekBar.setMax(audioService.getDuration());
          // The service's title is taken only when no real title is shown yet, so a title already
          // set by broadcasts is not overwritten.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }
          int currentPosition = audioService.getCurrentPosition();
          String currentTimeText = "0:00";
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            currentTimeText = TimeFormatter.format(currentPosition);
          }
          else
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(currentTimeText);
          int audioDuration = audioService.getDuration();
          String totalTimeText = "0:00";
          if (audioDuration != -1) {
            totalTimeText = TimeFormatter.format(audioDuration);
          }
          setTotalTimeText(totalTimeText);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service plays this playlist. Otherwise just
            // the label follows the thumb.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        showTimeAndStopBlink();
        RecyclerView.Adapter rv = recyclerView.getAdapter();
        if (rv != null) {
          rv.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * The playlist is handed over through the manager's static current playlist before the SAVE
   * intent is sent, because the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.action.SAVE", null, this, Audio291836_PlaylistManager.class);
    saveIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291836_playlist.json");
    Audio291836_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  
  /**
   * Stops blinking and leaves the time label visible. It does nothing while the label has not been
   * looked up.
   */
  void showTimeAndStopBlink()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    
    getEventAction();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        
        int group = 6;
        menu.add(group, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      int group = 1;
      if ((ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(group, position, 0, R.string.audio_context_menu_ringtone);
      }
      group = 2;
      if (notificationMenuEnabled) {
        menu.add(group, position, 0, R.string.audio_context_menu_notification_sound);
      }
      group = 3;
      if (alarmMenuEnabled) {
        menu.add(group, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        group = 4;
        menu.add(group, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio291836_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    String typeName = "Audio";
    return typeName;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared checker with the "material" key.
    boolean reachable = helper.isReachable(this, "material");
    return reachable;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used for the write-settings screen. If the permission is now held and
    // an action is still pending, continue with the storage permission step; otherwise drop the
    // request.
    if (requestCode == 50)
    {
      boolean canWriteSettings = canWriteSettings();
      if (canWriteSettings)
      {
        if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
          checkStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play re-sends the whole playlist with the current index, or 0 when there is no playlist.
   * Previous and next go through the service only while it holds this playlist; otherwise they
   * just move the local cursor and redraw the rows.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          
          Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          
          svcIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          
          svcIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
          startService(svcIntent);
          getEventAction();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter rv = recyclerView.getAdapter();
          if (rv != null) {
            rv.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter rv = recyclerView.getAdapter();
          if (rv != null) {
            rv.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
        Playlist.PlaylistMode shuffle = getShuffleMode();
        if (shuffle == Playlist.PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Tapping repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id holds the row position set in onCreateContextMenu. -1 means no row, so it is
    // passed to the superclass.
    int position = item.getItemId();
    if (position != -1)
    {
      int group = item.getGroupId();
      if (group != 6)
      {
        Intent intent = null;
        boolean refresh = false;
        // The label lets the nested switch leave the outer one. "break menuGroups" skips the
        // analytics calls and falls through to the final return true. A plain break inside the
        // nested switch runs the analytics calls and returns true.
        menuGroups: switch (group)
        {
        case 1: 
          if (ringtoneMenuEnabled)
          {
            // Without write-settings access the system screen is shown first, and onActivityResult
            // resumes the same action and position afterwards.
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
            return true;
          }
          break;
        case 2: 
          if (notificationMenuEnabled)
          {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
            return true;
          }
          break;
        case 3: 
          if (alarmMenuEnabled)
          {
            if (canWriteSettings()) {
              checkStoragePermissionAndSet(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
            return true;
          }
          break;
        case 4: 
          if (shareMenuEnabled)
          {
            if (playlist != null)
            {
              // Share uses the item's text built by buildNowPlayingText, or the default station
              // name when that text is empty.
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                String status = buildNowPlayingText(audioItem);
                if (status.length() == 0) {
                  status = getString(R.string.listening_to, new Object[] { StationNames.getName(this, defaultColor) });
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        default: 
          switch (group)
          {
          case 11: 
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
              {
                // Two different request codes are drawn so the load and playback PendingIntents
                // are not treated as the same intent and do not replace each other.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String autoPlayTitle = audioItem.title;
                Intent playbackIntent = new Intent("com.pelverel.lagupsssleman.audio.action.PLAY", null, this, AudioService.class);
                playbackIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", position);
                playbackIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playbackIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID", playlist.id);
                }
                playbackIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX", Audio291836_PlaylistManager.getActionPrefix());
                if ((autoPlayTitle != null) && (!autoPlayTitle.isEmpty())) {
                  playbackIntent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", autoPlayTitle);
                }
                // The playback intent also carries a PendingIntent to reload the saved playlist.
                Intent loadIntent = Audio291836_PlaylistManager.createLoadIntent(this, "Audio291836_playlist.json");
                playbackIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingPlaybackIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                if (pendingPlaybackIntent != null)
                {
                  // The bound cache service downloads directly and fires the playback intent.
                  // Without it, a DOWNLOAD intent with AUTOPLAY and the same PendingIntent is sent
                  // to the cache service.
                  if (cacheService != null)
                  {
                    cacheService.download(audioItem.uri, false, true, pendingPlaybackIntent);
                    break;
                  }
                  Intent cacheIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", pendingPlaybackIntent);
                  startService(cacheIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuGroups;
          case 12: 
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
              {
                // Queue the download through the bound service, or send the service a DOWNLOAD
                // intent with AUTOPLAY false when it is not bound.
                if (cacheService != null)
                {
                  cacheService.queueDownload(audioItem.uri);
                  return true;
                }
                Intent cacheIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
                startService(cacheIntent);
                return true;
              }
            }
            break menuGroups;
          case 13: 
            if ((playlist != null) && (cacheService != null))
            {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                cacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break menuGroups;
          case 14: 
          case 15: 
            // Groups 14 and 15 both start playback at the row.
            playTrackAt(position);
            break;
          case 16: 
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
              audioService.playerType = 0;
              audioService.setResumeRequested(false);
              Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(svcIntent);
              return true;
            }
            break menuGroups;
          case 17: 
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
              audioService.playerType = 0;
              audioService.setResumeRequested(false);
              Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(svcIntent);
              return true;
            }
            break menuGroups;
          // Resets a track's position. The current track is also seeked to 0 in the player. For
          // any track with a bound cache service, the stored progress is set to 0 and the list
          // redraws.
          case 18: 
            if ((audioService != null) && (playlist != null))
            {
              if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
              {
                audioService.playerType = 0;
                audioService.setResumeRequested(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(position), 0);
                }
                refresh = true;
              }
              else if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(position), 0);
                refresh = true;
              }
              if (refresh)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuGroups;
          case 19: 
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                if (cacheService != null)
                {
                  cacheService.deleteCache(audioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break menuGroups;
          default: 
            return super.onContextItemSelected(item);
          }
          getEventAction();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          // Recorded before showing the progress dialog, because onPrepareDialog reads pendingItem
          // to start the fetch.
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Order matters here. The controls stub is inflated before buttons are looked up, the recycler
   * is set up before any playlist is bound to it, and saved state is read before deciding how long
   * a saved playlist may be.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio291836_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id from its own root.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // defaultColor holds the index from StationNames.getDefaultStationId, and -1 means not set yet. It
    // picks the fallback name for share text.
    if (defaultColor == -1) {
      defaultColor = StationNames.getDefaultStationId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      // The track info dialog counts as pending when it was showing or when a fetch was in
      // progress (restored pendingItem).
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      
      showingTrackInfo = trackInfoPending;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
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
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      if (savedInstanceState == null)
      {
        // Only a fresh start takes the auto play track, so recreation does not replay it.
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Opening from a notification, or recreating, never starts playback on its own.
    autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
    // While the manager is already loading, a second load is not started. The running one will
    // broadcast its result to PlaylistManagerReceiver.
    if (!Audio291836_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio291836_track_types, R.array.Audio291836_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        // 86400000 ms is 24 hours. While track info is showing or pending, 0 is passed instead.
        long maxAge = (!showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L;
        loadPlaylistWithMaxAge(maxAge);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the resource arrays, with the
        // stored shuffle and repeat modes, and bound immediately.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio291836/playlist_774842_495624_291836";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio291836_track_files, R.array.Audio291836_track_titles, R.array.Audio291836_track_descriptions, R.array.Audio291836_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.playlistMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio291836_track_types, R.array.Audio291836_track_files);
        // Kept from the saved state on recreation; recomputed only on a fresh start.
        needRefresh = playlistExpandable;
      }
      if (Audio291836_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this screen is
    // shown.
    setVolumeControlStream(3);
    
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 makes the control colours come from the toolbar theme until onToolbarSwatchReady supplies
    // a text colour.
    applyToolbarTheme(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    switch (id)
    {
    // Track info dialog. Both OK and cancel clear showingTrackInfo so it is not reopened after
    // recreation.
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int buttonId)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    // Progress dialog for a metadata fetch. Cancelling it cancels the task and removes the dialog,
    // so the next showDialog builds it again.
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingItem = null;
            removeDialog(id);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable playlists. An animation requested before the
    // menu existed is replayed here.
    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancels any metadata fetch so its callback does not open dialogs on a finished activity.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId)
    {
    case R.id.repeat_mode_off: 
      // Repeat options act only with a playlist. Shuffle options are stored even without one.
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(svcIntent);
      }
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved before the rebuild replaces the playlist, so
      // refreshPlaylistAdapter can scroll back to it.
      savePlaybackState();
      expandPlaylist();
      
      getEventAction();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.share: 
      String status = "";
      Intent intent;
      // The text is taken from the prepared service first (its title unless it is no_track, plus
      // the uri of a remote item), then from the playlist's current item, and finally from the
      // default station name.
      if ((audioService != null) && (audioService.isPrepared()))
      {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          status = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote()))
        {
          if (status.length() > 0) {
            status = status + " ";
          }
          status = status + audioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem audioItem = playlist.getCurrentItem();
        status = buildNowPlayingText(audioItem);
      }
      if (status.length() == 0) {
        status = getString(R.string.listening_to, new Object[] { StationNames.getName(this, defaultColor) });
      }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, status);
      
      startActivity(intent);
      handled = true;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    boolean result;
    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        result = true;
      }
      else
      {
        result = false;
      }
    }
    else {
      result = true;
    }
    return result;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    // Cleared here so a later onRetainCustomNonConfigurationInstance alone marks a retained
    // instance.
    configurationRetained = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, stream status, description) shows its heading, divider
    // and text only when it has content; otherwise all three are GONE.
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          String titleText = "";
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText = trackInfoTitle;
          } else {
            titleText = getString(R.string.track_has_no_title);
          }
          titleTextView.setText(titleText);
        }
        View trackArtistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
        View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView trackArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (trackArtistHeadingTextView != null) {
            trackArtistHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (trackArtistLine != null) {
            trackArtistLine.setVisibility(View.VISIBLE);
          }
          if (trackArtistTextView != null)
          {
            trackArtistTextView.setText(trackInfoArtist);
            trackArtistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (trackArtistHeadingTextView != null) {
            trackArtistHeadingTextView.setVisibility(View.GONE);
          }
          if (trackArtistLine != null) {
            trackArtistLine.setVisibility(View.GONE);
          }
          if (trackArtistTextView != null) {
            trackArtistTextView.setVisibility(View.GONE);
          }
        }
        View trackAlbumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
        View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
        TextView trackAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (trackAlbumHeadingTextView != null) {
            trackAlbumHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (trackAlbumLine != null) {
            trackAlbumLine.setVisibility(View.VISIBLE);
          }
          if (trackAlbumTextView != null)
          {
            trackAlbumTextView.setText(trackInfoAlbum);
            trackAlbumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (trackAlbumHeadingTextView != null) {
            trackAlbumHeadingTextView.setVisibility(View.GONE);
          }
          if (trackAlbumLine != null) {
            trackAlbumLine.setVisibility(View.GONE);
          }
          if (trackAlbumTextView != null) {
            trackAlbumTextView.setVisibility(View.GONE);
          }
        }
        View trackYearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
        View trackYearLine = trackInfoView.findViewById(R.id.year_line);
        TextView trackYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (trackYearHeadingTextView != null) {
            trackYearHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (trackYearLine != null) {
            trackYearLine.setVisibility(View.VISIBLE);
          }
          if (trackYearTextView != null)
          {
            trackYearTextView.setText(trackInfoYear);
            trackYearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (trackYearHeadingTextView != null) {
            trackYearHeadingTextView.setVisibility(View.GONE);
          }
          if (trackYearLine != null) {
            trackYearLine.setVisibility(View.GONE);
          }
          if (trackYearTextView != null) {
            trackYearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeadingTextView != null) {
            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeadingTextView != null) {
            shoutcastHeadingTextView.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View trackDescriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
        View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView trackDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (trackDescriptionHeadingTextView != null) {
            trackDescriptionHeadingTextView.setVisibility(View.VISIBLE);
          }
          if (trackDescriptionLine != null) {
            trackDescriptionLine.setVisibility(View.VISIBLE);
          }
          if (trackDescriptionTextView != null)
          {
            trackDescriptionTextView.setText(trackInfoDescription);
            trackDescriptionTextView.setVisibility(View.VISIBLE);
            
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Scrolling is posted so it runs after the dialog lays out its content; an immediate
              // scrollTo would have no height to scroll within.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (trackDescriptionHeadingTextView != null) {
            trackDescriptionHeadingTextView.setVisibility(View.GONE);
          }
          if (trackDescriptionLine != null) {
            trackDescriptionLine.setVisibility(View.GONE);
          }
          if (trackDescriptionTextView != null) {
            trackDescriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      AudioItem item = pendingItem;
      if (item != null)
      {
        boolean isLiveStream = item.type.isLiveStream();
        if (isLiveStream)
        {
          // When the stream's uri matches lastHtml, no fetch is made and empty data is shown
          // directly.
          boolean isNewTrackHtml = isNewTrackHtml(item.uri);
          if (isNewTrackHtml)
          {
            pendingItem = item;
            StreamMetadataTask task = new StreamMetadataTask(new StreamInfoCallback(this, item));
            metadataTask = task;
            
            task.execute(item.uri);
          }
          else
          {
            TrackData trackData = TrackData.empty();
            
            showTrackInfo(item, trackData);
          }
        }
        else
        {
          pendingItem = item;
          TrackInfoTaskCallback callback = new TrackInfoTaskCallback(this, item);
          boolean useAssetFileDescriptor = item.isAsset();
          if (useAssetFileDescriptor)
          {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            metadataTask = task;
            try
            {
              String uri = item.uri;
              String path = null;
              // Asset paths are relative to the playlist folder when one is set. For example
              // folder "audio" and uri "a.mp3" give "audio/a.mp3".
              String folderPath = playlist.folder;
              if ((folderPath != null) && (!"".equals(folderPath))) {
                path = folderPath + "/" + uri;
              } else {
                path = uri;
              }
              AssetFileDescriptor descriptor = getAssets().openFd(path);
              task.execute(descriptor);
            }
            catch (IOException ioe)
            {
              ioe.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    removeDialog(3);
                    Toast.makeText(Audio291836.this, R.string.error_loading_metadata, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else
          {
            LocalMetadataTask task = new LocalMetadataTask(callback);
            metadataTask = task;
            task.execute(item.uri);
          }
        }
      }
      else if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            Toast.makeText(Audio291836.this, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }
  
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null)
    {
      SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
      if (shuffleModeSubmenu != null)
      {
        Playlist.PlaylistMode shuffle = getShuffleMode();
        MenuItem modeItem = null;
        if (shuffle == Playlist.PlaylistMode.SEQUENTIAL) {
          modeItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
        } else {
          modeItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
        }
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null)
    {
      SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
      if (repeatModeSubmenu != null)
      {
        Playlist.RepeatMode repeat = getRepeatMode();
        MenuItem modeItem = null;
        switch (repeat)
        {
        case OFF: 
          modeItem = repeatModeSubmenu.findItem(R.id.repeat_mode_off);
          break;
        case ONE_TRACK: 
          modeItem = repeatModeSubmenu.findItem(R.id.repeat_mode_single);
          break;
        case ALL_TRACKS: 
          modeItem = repeatModeSubmenu.findItem(R.id.repeat_mode_all);
          break;
        default: 
          modeItem = repeatModeSubmenu.findItem(R.id.repeat_mode_off);
        }
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the pending actions. Each uses the stored position and proceeds
    // only when the first result is PERMISSION_GRANTED.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared for every result, granted or not, so a stale request cannot fire later.
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For an expandable playlist, the manager's last status decides what happens on return.
    // EXPANDED triggers a new expansion, and SAVED a reload that accepts a saved file up to 24
    // hours old.
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio291836_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configurationRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is showing, so a hidden dialog keeps
    // the last saved value.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds to the player without starting it as a foreground operation. The START action carries
   * player type 0. The three local receivers are registered only when not already set, which pairs
   * with onStop unregistering and clearing them.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerMode = PodcastPreferences.getPlayerType(this);
    // Skipped while a bind is still waiting, so one connection is never bound twice.
    if ((!serviceBound) && (!bindPending))
    {
      bindPending = true;
      Intent svcIntent = new Intent("com.pelverel.lagupsssleman.audio.action.START", null, this, AudioService.class);
      svcIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
      bindService(svcIntent, playerConnection, 1);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED");
      filter.addAction("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED");
      filter.addAction("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED");
      filter.addAction("com.pelverel.lagupsssleman.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      filter.addAction("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      filter.addAction("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      filter.addAction("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Refresh at once from whatever service state is known; onServiceConnected refreshes again
    // when the binding completes.
    updateProgressUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The expandable playlist is saved unless a save is already running.
    if ((playlistExpandable) && (!Audio291836_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding covers both a live connection and a bind still waiting. Both flags are reset so
    // onStart binds again.
    if ((serviceBound) || (bindPending))
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached views are dropped so they are looked up again after restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor)
  {
    // -1 means no toolbar colour was found, and the controls keep their background. textColor goes
    // to applyToolbarTheme, where -1 again means the colour is taken from the theme.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // || binds tighter than ?:, so this is true only when a service exists and its playlist is
        // null or the same as the current one. It is evaluated before the playlist is replaced, so
        // it reflects the list that was shown before the reload.
        boolean isAlreadyPlaying = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
        

        // The stored modes are applied to the loaded list so shuffle and repeat survive a reload.
        Playlist.RepeatMode previousRepeat = getRepeatMode();
        Playlist.PlaylistMode previousShuffle = getShuffleMode();
        
        Playlist updatedPlaylist = Audio291836_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null)
        {
          playlist = updatedPlaylist;
          playlist.repeatMode = previousRepeat;
          playlist.playlistMode = previousShuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Saved straight after loading, so the manager's file matches the list now in use.
          savePlaylist();
          if (isAlreadyPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          updateProgressUi();
          // A paused session of this list restarts the blinking time label after the reload.
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && 
            (blinker != null)) {
            blinker.start();
          }
        }
      }
      else if ("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved playlist exists, so it is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same rule as for PLAYLIST_LOADED. No save follows here, because the EXPAND request
        // already asked the manager to save.
        boolean isAlreadyPlaying = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))) ? false : true;
        

        Playlist.RepeatMode previousRepeat = getRepeatMode();
        Playlist.PlaylistMode previousShuffle = getShuffleMode();
        
        Playlist updatedPlaylist = Audio291836_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null)
        {
          playlist = updatedPlaylist;
          playlist.repeatMode = previousRepeat;
          playlist.playlistMode = previousShuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isAlreadyPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("com.pelverel.lagupsssleman.Audio291836.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The extra holds a PlaylistStatus name. Only an expansion error stops the refresh
        // animation.
        String playlistStatus = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS");
        if (playlistStatus != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status)
          {
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          case ERROR_LOADING: 
            break;
          case ERROR_SAVING: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, so this screen reflects only its own list.
      boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
      if (!isCurrentPlaylist) {
        return;
      }
      if ("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
        intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum name and is turned back into AudioService.PlaybackState.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
        case Preparing: 
          if (audioService != null)
          {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }
          updatePlayPauseButtons(true);
          showTimeAndStopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped: 
          // Looked up again because onStop clears the seek bar reference.
          if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          showTimeAndStopBlink();
          // After a stop the title is blanked unless it already shows the no_track text.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updateProgressUi();
          updatePlayPauseButtons(true);
          showTimeAndStopBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        }
        // Rows redraw after every state change so their play markers follow the service.
        RecyclerView.Adapter rv = recyclerView.getAdapter();
        if (rv != null) {
          rv.notifyDataSetChanged();
        }
      }
      else if ("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String status = intent.getStringExtra("com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty text arriving while stopped blanks the title
        // instead, but only if a real title was showing.
        if ((status == null) || (status.length() == 0))
        {
          status = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          status = "";
        }
        setTrackTitle(status);
      }
      else if ((!"com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED".equals(action)) && ("com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Brings the cache state of every playlist item in line with the files on disk and the player
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * The activity whose playlist, cache service and player are read from the background thread.
     */
    Audio291836 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Work is done only when both a playlist and a cache service exist. With a player known, the
      // cache flags are reconciled and playback states fixed. Without one, only the cache flags
      // are reconciled.
      if ((currentPlaylist != null) && (activity.cacheService != null))
      {
        boolean cachingEnabled = CacheSettings.isEnabled();
        boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist a placeholder item is compared instead of the service's current
          // track.
          AudioItem currentTrackInfo = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem info = activity.playlist.getItem(i);
            if (info != null)
            {
              String itemUri = info.uri;
              boolean isCurrentTrack = info.isSameAs(currentTrackInfo);
              if (activity.cacheService.isTracked(itemUri))
              {
                CacheItem item = activity.cacheService.getItem(itemUri);
                if (item.cached)
                {
                  // An item marked cached loses the mark when caching is off or its file is gone;
                  // for example a deleted file sets cached to false and counts as a change.
                  if (!((cachingEnabled) && (activity.isCachedFileAvailable(item.fileName))))
                  {
                    activity.cacheService.setItemCached(itemUri, false);
                    changed = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cachingEnabled) && (activity.isCachedFileAvailable(item.fileName))) {
                    activity.cacheService.setItemCached(itemUri, true);
                  } else {
                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = item.state;
                // With auto download on, queued items are queued again in the service, but only
                // cacheable non-live items.
                if ((prefetchEnabled) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((info.isCacheable()) && (!info.type.isLiveStream())) {
                    activity.cacheService.queueDownload(info.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentTrack)))
                {
                  activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the player. Playing maps to STREAMING or
              // PLAYING, and paused to PAUSED. Any other player state leaves the item unchanged.
              if ((isCurrentTrack) && (isCurrentPlaylist))
              {
                CacheItem.CacheState cacheState;
                if (activity.audioService.isPlaying())
                {
                  boolean isStreaming = activity.audioService.isStreaming();
                  if (isStreaming) {
                    cacheState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(itemUri, cacheState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem info = activity.playlist.getItem(i);
            if (info != null)
            {
              String itemUri = info.uri;
              if (activity.cacheService.isTracked(itemUri))
              {
                CacheItem item = activity.cacheService.getItem(itemUri);
                if (item.cached)
                {
                  // Still cached with its file present, so nothing changes and the item is not
                  // counted.
                  if ((cachingEnabled) && (activity.isCachedFileAvailable(item.fileName))) {
                    continue;
                  }
                  activity.cacheService.setItemCached(itemUri, false);
                }
                else
                {
                  // Only finished downloads need reconciling. Other states are left as they are.
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cachingEnabled) && (activity.isCachedFileAvailable(item.fileName))) {
                    activity.cacheService.setItemCached(itemUri, true);
                  } else {
                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      // The Boolean tells onPostExecute whether any item changed.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list redraws only when the task was not cancelled and at least one item changed.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter rv = activity.recyclerView.getAdapter();
        if (rv != null) {
          rv.notifyDataSetChanged();
        }
      }
    }
  }
}
