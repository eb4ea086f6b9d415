/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback through a bound AudioService. The playlist is either
 * built straight from resource arrays or loaded, expanded and saved by
 * Audio291852_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while player state and position reach AudioServiceReceiver the same
 * way. Most logic lives in static helpers that take the activity and read or write its fields, so
 * the activity instance is the state they all share. The service is bound in onStart and released
 * in onStop, and shuffle and repeat choices persist in a private preferences file read by both the
 * options menu and the indicator buttons. A per-track context menu offers track info, sharing, and
 * setting a track as ringtone, notification or alarm sound after permission checks.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the adapter's row click and context-menu callbacks, so a tapped row goes to
 * playTrackAt and a long-press menu is built by onCreateContextMenu with this activity as the
 * handler.
 */
public class Audio291852
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultFlag = true;
  /**
   * One checker shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  
  /**
   * Returns "audio_event", the lowercased type name plus a suffix, which is computed next to the
   * analytics title around user actions.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Player settings live in a named preferences file, apart from the activity's own getPreferences
   * file, so PLAYLIST_MODE and REPEAT_MODE are kept away from the listIndex, playerState and
   * currentTrack keys written by savePlaybackState.
   */
  private static SharedPreferences getPlayerPrefs(Audio291852 activity)
  {
    return activity.getSharedPreferences("com.pelverel.lagupsssleman.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Returns the saved shuffle mode, SEQUENTIAL when nothing is stored. Because getString falls
   * back to the SEQUENTIAL name and valueOf either returns a constant or throws on an unknown
   * name, the fallback chain through the screen playlist and then the service runs only when no
   * preferences object is obtained. setShuffleMode writes the key read here.
   */
  private static Playlist.PlaylistMode getShuffleModeSetting(Audio291852 activity)
  {
    Playlist.PlaylistMode mode = null;
    SharedPreferences prefs = getPlayerPrefs(activity);
    if (prefs != null)
    {
      String defaultMode = Playlist.PlaylistMode.SEQUENTIAL.name();
      mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultMode));
    }
    if (mode == null)
    {
      if (activity.playlist != null) {
        return activity.playlist.playlistMode;
      }
      if (activity.audioService != null) {
        return activity.audioService.getPlaylistMode();
      }
      mode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Same lookup as getShuffleModeSetting for the repeat mode, with OFF as the stored default and
   * setRepeatMode as the writer of REPEAT_MODE; the playlist and service fallbacks run only when
   * no preferences object is obtained.
   */
  private static Playlist.RepeatMode getRepeatModeSetting(Audio291852 activity)
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPlayerPrefs(activity);
    if (prefs != null)
    {
      String defaultMode = Playlist.RepeatMode.OFF.name();
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode));
    }
    if (mode == null)
    {
      if (activity.playlist != null) {
        return activity.playlist.repeatMode;
      }
      if (activity.audioService != null) {
        return activity.audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  /**
   * True only when a service and a screen playlist both exist and the service holds the same
   * playlist, as judged by isSamePlaylist. Seek handling, button state and every
   * AudioServiceReceiver update are gated on this, so playback started from another list does not
   * drive these widgets.
   */
  private static boolean isPlayingThisPlaylist(Audio291852 activity)
  {
    boolean playing = false;
    AudioService service = activity.audioService;
    if (service != null)
    {
      Playlist playlist = activity.playlist;
      if (playlist != null)
      {
        playing = playlist.isSamePlaylist(service.getPlaylist());
      }
    }
    return playing;
  }
  
  /**
   * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)"; a remote item then gets a space and its uri appended. Without a title
   * the uri alone is used, and with neither the label stays empty. The result is passed through
   * the listening_to format string in every case, including the empty one.
   */
  private static String buildTrackLabel(Audio291852 activity, AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      String text = item.title;
      if ((text != null) && (text.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        int hasArtist = 0;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = 1;
        }
        int hasAlbum = 0;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = 1;
        }
        int hasYear = 0;
        if ((year != null) && (year.length() > 0)) {
          hasYear = 1;
        }
        // Parentheses appear only when at least one of artist, album or year is present, and ", "
        // goes only between present parts, so album "B" and year "1999" without an artist give
        // "Song (B, 1999)".
        if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0))
        {
          text = text + " (";
          if (hasArtist != 0)
          {
            text = text + artist;
            if (hasAlbum != 0) {
              text = text + ", " + album;
            }
            if (hasYear != 0) {
              text = text + ", " + year;
            }
          }
          else if (hasAlbum != 0)
          {
            text = text + album;
            if (hasYear != 0) {
              text = text + ", " + year;
            }
          }
          else if (hasYear != 0)
          {
            text = text + year;
          }
          text = text + ")";
        }
        // Remote items carry their uri so the shared text points to the stream; the space is added
        // only when some text comes before it.
        if (item.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
        label = text;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          label = item.uri;
        }
      }
    }
    return activity.getString(R.string.listening_to, label);
  }
  
  /**
   * Moves the screen playlist's cursor, then has the service play that index. The service is
   * handed the screen playlist first, so the TRACK_INDEX extra refers to this list. Nothing is
   * played when the adapter, the row's item or the service is missing.
   */
  private static void playTrackAt(Audio291852 activity, int index)
  {
    if (activity.playlist != null)
    {
      activity.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)activity.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = adapter.getItem(index);
    } else {
      item = null;
    }
    if ((item != null) && (activity.audioService != null))
    {
      AudioService service = activity.audioService;
      service.setPlaylist(activity.playlist);
      // Each explicit play resets the player type to 0 and clears any pending resume, so the
      // service starts the chosen track fresh.
      service.playerType = 0;
      service.setResumeRequested(false);
      Intent playIntent = new Intent(service.getPlayAction(), null, activity, service.getClass());
      playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", index);
      activity.startService(playIntent);
      // Clearing the cached title view makes the next refreshPlaybackControls rewrite the title
      // from the service's now-playing text, since that method updates the title whenever the
      // cached view is null.
      activity.trackTitleView = null;
      // When not yet bound, the play intent is also used to bind, and the control refresh is left
      // to playerConnection.onServiceConnected; serviceBinding marks the pending bind so onStart
      // does not bind twice and onStop can unbind it.
      if (!activity.serviceBound)
      {
        activity.serviceBinding = true;
        activity.bindService(playIntent, activity.playerConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackControls(activity);
    }
  }
  
  /**
   * Creates the list adapter on the first call and swaps the playlist into it on later calls, then
   * scrolls to the listIndex saved by savePlaybackState, 0 when none is stored.
   */
  private static void refreshPlaylistView(Audio291852 activity)
  {
    RecyclerView recyclerView = activity.recyclerView;
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(activity, activity, activity, activity.playlist, R.layout.audio_list_row_audio291852));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(activity.playlist);
      }
    }
    SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (activity.layoutManager != null) {
        activity.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((activity.playlist != null) && (activity.audioService != null))
    {
      // A track requested through the launch intent wins over playing on start. Playback starts
      // only when the service is stopped, or paused on a different playlist, so a paused track of
      // this same list is not replaced. autoPlayTrack goes back to -1 either way, so the request
      // fires once.
      if (activity.autoPlayTrack >= 0)
      {
        boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        if ((activity.audioService.isStopped()) || ((activity.audioService.isPaused()) && (!sameList))) {
          playTrackAt(activity, activity.autoPlayTrack);
        }
        activity.autoPlayTrack = -1;
      }
      else
      {
        // With no explicit track, track 0 plays only on a fresh launch that did not come from a
        // notification, under the same stopped or paused-elsewhere rule.
        if (!activity.autoPlayOnStart) {
          return;
        }
        boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        if ((activity.audioService.isStopped()) || ((activity.audioService.isPaused()) && (!sameList))) {
          playTrackAt(activity, 0);
        }
      }
      // Cleared once a service and playlist both exist, so later refreshes after a reload or
      // expansion never restart playback.
      activity.autoPlayOnStart = false;
    }
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays (files,
   * titles, descriptions, types) and save it afterwards to Audio291852_playlist.json. A playlist
   * built from an expander with this cache key, the saved modes and this owner class goes into the
   * manager's static slot before the service is started, so the service picks it up. The result
   * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner
   * started here.
   */
  private static void expandPlaylist(Audio291852 activity)
  {
    Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.action.EXPAND", null, activity.getApplicationContext(), Audio291852_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
    expander.cacheKey = "Audio291852/playlist_774842_495624_291852";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.playlistMode = getShuffleModeSetting(activity);
    expander.repeatMode = getRepeatModeSetting(activity);
    expander.ownerClassName = activity.getClass().getName();
    Audio291852_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291852_track_files);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291852_track_titles);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291852_track_descriptions);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291852_track_types);
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291852_playlist.json");
    intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    activity.startService(intent);
    startRefreshSpinner(activity);
  }
  
  /**
   * Sets a track as a sound once system-settings writing is allowed. requestCode is the menu code:
   * 1 ringtone, 2 notification, 3 alarm. The code and track index are kept in fields because the
   * answer may arrive later through the rationale dialog or onRequestPermissionsResult. Both
   * fields go back to -1 whenever the request finishes or is turned down.
   */
  private static void checkPermissionThenSetSound(final Audio291852 activity, int requestCode, int trackIndex)
  {
    activity.permissionRequestCode = requestCode;
    activity.permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale should be shown, a dialog explains first; OK requests the
      // permission with the stored code, and Cancel, any other button or dismissing it clears the
      // pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = activity.getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              activity.permissionRequestCode = -1;
              activity.permissionTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, activity.permissionRequestCode);
              return;
            default: 
              activity.permissionRequestCode = -1;
              activity.permissionTrackIndex = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            activity.permissionRequestCode = -1;
            activity.permissionTrackIndex = -1;
          }
        };
        showPermissionDialog(activity, message, clickListener, cancelListener);
        return;
      }
      // No rationale needed: the system prompt is shown directly and the result comes back through
      // onRequestPermissionsResult with the same code.
      ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Permission already granted: menu codes map to sound types, 1 to 1, 2 to 2 and 3 to 4, the
    // values getSoundTypeName and SetRingtoneService accept.
    switch (requestCode)
    {
    case 1: 
      setItemAsSound(activity, trackIndex, 1);
      break;
    case 2: 
      setItemAsSound(activity, trackIndex, 2);
      break;
    case 3: 
      setItemAsSound(activity, trackIndex, 4);
      break;
    default: 
      break;
    }
    activity.permissionRequestCode = -1;
    activity.permissionTrackIndex = -1;
  }
  
  /**
   * Explains why writing system settings is needed before sending the user to the system screen.
   * OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, and
   * onActivityResult resumes through checkPermissionThenSetSound when writing is now allowed;
   * Cancel, other buttons or dismissing clear the pending pair.
   */
  private static void requestWriteSettingsPermission(final Audio291852 activity, int requestCode, int trackIndex)
  {
    activity.permissionRequestCode = requestCode;
    activity.permissionTrackIndex = trackIndex;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          activity.permissionRequestCode = -1;
          activity.permissionTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          settingsIntent.setData(Uri.parse("package:com.pelverel.lagupsssleman"));
          activity.startActivityForResult(settingsIntent, 50);
          return;
        default: 
          activity.permissionRequestCode = -1;
          activity.permissionTrackIndex = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        activity.permissionRequestCode = -1;
        activity.permissionTrackIndex = -1;
      }
    };
    showPermissionDialog(activity, activity.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }
  
  /**
   * The same click listener serves both buttons and tells them apart by the which argument;
   * dismissing by back or outside touch goes to the cancel listener instead.
   */
  private static void showPermissionDialog(Audio291852 activity, String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * soundType must be a sound type of 1, 2 or 4, not a menu code. getSoundTypeName throws for
   * anything else.
   */
  private static void setItemAsSound(Audio291852 activity, int trackIndex, int soundType)
  {
    // Checks in order: external storage mounted, a playlist present, a valid index, not a live
    // stream, telephony available for ringtones. Each failure shows a toast and returns. On
    // success SetRingtoneService gets the item, the playlist folder and the sound type, and
    // reports back with a RINGTONE_SET or ERROR broadcast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Playlist playlist = activity.playlist;
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message = activity.getString(R.string.unable_to_set_live_stream, getSoundTypeName(activity, soundType));
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones need a phone; notification and alarm sounds are allowed on devices without
          // telephony.
          if ((!hasTelephony(activity)) && (soundType == 1))
          {
            Toast.makeText(activity, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
            return;
          }
          Intent ringtoneIntent = new Intent(activity, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM", item);
          ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE", soundType);
          activity.startService(ringtoneIntent);
          return;
        }
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
          .show();
        return;
      }
      Toast.makeText(activity, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    String typeName = getSoundTypeName(activity, soundType);
    String message = activity.getString(R.string.unable_to_set_no_external_storage, typeName);
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
  
  /**
   * Maps a sound type to its display name: 4 alarm, 1 ringtone, 2 notification. Passing the menu
   * code 3 instead of the type 4 ends in the exception branch.
   */
  private static String getSoundTypeName(Audio291852 activity, int soundType)
  {
    int nameId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1: 
        nameId = R.string.ringtone;
        break;
      case 2: 
        nameId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return activity.getString(nameId);
  }
  
  /**
   * Before API 23 writing system settings needed no user grant, so true is returned; from that
   * level on the answer comes from Settings.System.canWrite.
   */
  private static boolean canWriteSettings(Audio291852 activity)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(activity);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager counts as having telephony; only a manager reporting
   * PHONE_TYPE_NONE returns false. That result hides the ringtone menu entry and blocks the
   * ringtone type in setItemAsSound.
   */
  private static boolean hasTelephony(Audio291852 activity)
  {
    TelephonyManager telephony = (TelephonyManager)activity.getSystemService(TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Expanding the refresh item's action view shows the spinner. If the options menu has not been
   * created yet, the request is stored in refreshSpinnerActive, which onCreateOptionsMenu checks
   * to call back here and which survives recreation as StartProgressWhenActionReady.
   */
  private static void startRefreshSpinner(Audio291852 activity)
  {
    boolean pending = true;
    if (activity.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(activity.refreshMenuItem);
      pending = false;
    }
    activity.refreshSpinnerActive = pending;
  }
  
  /**
   * Clearing the flag as well as collapsing keeps a later menu creation from starting the spinner
   * again.
   */
  private static void stopRefreshSpinner(Audio291852 activity)
  {
    if (activity.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(activity.refreshMenuItem);
    }
    activity.refreshSpinnerActive = false;
  }
  
  /**
   * Looks up the seek bar on every call because onStop drops the reference. When the service plays
   * this list and is prepared, the bar's maximum is the track duration and its progress the
   * current position; a position or duration of -1 is shown as 0 and "0:00". The title is
   * rewritten from the service when no title view is cached, no status text is set or the status
   * is no_track.
   */
  private static void refreshPlaybackControls(final Audio291852 activity)
  {
    activity.seekBar = ((SeekBar)activity.findViewById(R.id.seekbar));
    if (activity.seekBar != null)
    {
      if ((activity.audioService != null) && (isPlayingThisPlaylist(activity)))
      {
        activity.seekBar.setEnabled(true);
        if (activity.audioService.isPrepared())
        {
          activity.seekBar.setMax(activity.audioService.getDuration());
          if ((activity.trackTitleView == null) || (activity.statusText == null) || (activity.statusText.equals(activity.getString(R.string.no_track))))
          {
            setTrackTitleText(activity, activity.audioService.getNowPlayingText());
          }
          int position = activity.audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            activity.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            activity.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(activity, positionText);
          int duration = activity.audioService.getDuration();
          setTotalTimeText(activity, duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // While playing, progressUpdater is posted after 1000 ms and keeps reposting itself, so
          // the bar advances about once a second until playback stops.
          if (activity.audioService.isPlaying())
          {
            activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
          }
        }
        else
        {
          activity.seekBar.setProgress(0);
        }
        // Only user drags are forwarded, and the service seeks only while it still plays this
        // list; the time label follows the drag in both cases, so the thumb and label agree while
        // scrubbing another list's position.
        activity.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (activity.audioService != null))
            {
              if (Audio291852.isPlayingThisPlaylist(activity))
              {
                activity.audioService.seekTo(progress);
              }
              Audio291852.setCurrentTimeText(activity, TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(activity, activity.audioService.isPlaying());
        return;
      }
      // No service, or the service plays another list: the bar is disabled and the controls return
      // to the idle look with the no_track title, then rows are redrawn so no row keeps a playing
      // mark.
      activity.seekBar.setEnabled(false);
      activity.seekBar.setProgress(0);
      updatePlayPauseButtons(activity, false);
      setCurrentTimeText(activity, "0:00");
      setTotalTimeText(activity, "0:00");
      setTrackTitleText(activity, activity.getString(R.string.no_track));
      stopBlinking(activity);
      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Applies a shuffle mode to the screen playlist, the service playlist, the indicator icon and
   * the saved setting, then toasts the message when one is given. The screen list is shuffled and
   * its rows redrawn when SHUFFLE is chosen; choosing SEQUENTIAL only changes the mode field.
   */
  private static void setShuffleMode(Audio291852 activity, Playlist.PlaylistMode mode, String message)
  {
    if (activity.playlist != null)
    {
      activity.playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE)
      {
        activity.playlist.shuffle();
        if (activity.recyclerView.getAdapter() != null) activity.recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
    Playlist servicePlaylist;
    if (activity.audioService != null) {
      servicePlaylist = activity.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.playlistMode = mode;
      // The service list is reshuffled only when its order differs from the freshly shuffled
      // screen list, and always when there is no screen list; switching to SEQUENTIAL never
      // reshuffles it.
      if ((mode == Playlist.PlaylistMode.SHUFFLE) && (activity.playlist != null ? !servicePlaylist.hasSameOrder(activity.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(activity, mode);
    SharedPreferences prefs = getPlayerPrefs(activity);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleModeSetting called right after, for example by
        // onPrepareOptionsMenu, already reads the new mode.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(activity, message);
    }
  }
  
  /**
   * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current drawable
   * and uses the active tint; any other mode takes the inactive look and returns early.
   */
  private static void updateShuffleIcon(Audio291852 activity, Playlist.PlaylistMode mode)
  {
    ImageButton shuffleButton = (ImageButton)activity.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = activity.inactiveColor;
        break;
      case SHUFFLE: 
        color = activity.activeColor;
        break;
      default: 
        shuffleButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(activity.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the repeat mode on the service through its setter and on the screen playlist through its
   * field, so both follow the choice even when they hold different lists, then updates the icon
   * and saves REPEAT_MODE synchronously.
   */
  private static void setRepeatMode(Audio291852 activity, Playlist.RepeatMode mode, String message)
  {
    if (activity.audioService != null)
    {
      activity.audioService.setRepeatMode(mode);
    }
    if (activity.playlist != null)
    {
      activity.playlist.repeatMode = mode;
    }
    updateRepeatIcon(activity, mode);
    SharedPreferences prefs = getPlayerPrefs(activity);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(activity, message);
    }
  }
  
  /**
   * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
   * the plain icon active; the shared SRC_IN filter applied after the switch sets the final tint.
   */
  private static void updateRepeatIcon(Audio291852 activity, Playlist.RepeatMode mode)
  {
    ImageView repeatButton = (ImageView)activity.findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      int color;
      switch (mode)
      {
      case OFF: 
        repeatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = activity.inactiveColor;
        break;
      case ONE_TRACK: 
        repeatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activity.activeColor;
        break;
      case ALL_TRACKS: 
        repeatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(activity, R.attr.colorPrimary));
        color = activity.activeColor;
        break;
      default: 
        repeatButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(activity.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Shows exactly one of play and pause when both buttons exist: pause only when playing is true
   * and the service holds this list. Buttons are looked up lazily and cached, so calls before the
   * controls are inflated just do nothing.
   */
  private static void updatePlayPauseButtons(Audio291852 activity, boolean playing)
  {
    boolean playingHere = (playing) && (isPlayingThisPlaylist(activity));
    if (activity.playButton == null)
    {
      activity.playButton = ((ImageButton)activity.findViewById(R.id.play));
    }
    if (activity.playButton != null)
    {
      if (playingHere) {
        activity.playButton.setVisibility(View.GONE);
      } else {
        activity.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (activity.pauseButton == null)
    {
      activity.pauseButton = ((ImageButton)activity.findViewById(R.id.pause));
    }
    if (activity.pauseButton != null)
    {
      if (playingHere)
      {
        activity.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      activity.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * statusText is stored even when no view exists, so onSaveInstanceState, refreshPlaybackControls
   * and the Stopped handling can compare it with no_track.
   */
  private static void setTrackTitleText(Audio291852 activity, String text)
  {
    activity.statusText = text;
    if (activity.trackTitleView == null)
    {
      activity.trackTitleView = ((TextView)activity.findViewById(R.id.track_title));
    }
    if (activity.trackTitleView != null)
    {
      activity.trackTitleView.setText(text);
    }
  }
  
  /**
   * The current-time view is looked up once and cached; blinkController and stopBlinking use the
   * same cached reference.
   */
  private static void setCurrentTimeText(Audio291852 activity, String text)
  {
    if (activity.currentTimeView == null)
    {
      activity.currentTimeView = ((TextView)activity.findViewById(R.id.time_current));
    }
    if (activity.currentTimeView != null)
    {
      activity.currentTimeView.setText(text);
    }
  }
  
  private static void setTotalTimeText(Audio291852 activity, String text)
  {
    if (activity.totalTimeView == null)
    {
      activity.totalTimeView = ((TextView)activity.findViewById(R.id.time_total));
    }
    if (activity.totalTimeView != null)
    {
      activity.totalTimeView.setText(text);
    }
  }
  
  /**
   * Acts only when a current-time view exists, and forces it visible so stopping mid-blink never
   * leaves the time hidden.
   */
  private static void stopBlinking(Audio291852 activity)
  {
    if ((activity.blinkController != null) && (activity.currentTimeView != null))
    {
      activity.blinkController.stop();
      activity.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Starts the paused-state blink of the current time; the runnable in blinkController toggles the
   * view on each tick.
   */
  private static void startBlinking(Audio291852 activity)
  {
    if (activity.blinkController != null)
    {
      activity.blinkController.start();
    }
  }
  
  /**
   * Used when the player stops: progress and time label return to the start without disabling the
   * bar.
   */
  private static void resetSeekBar(Audio291852 activity)
  {
    if (activity.seekBar == null)
    {
      activity.seekBar = ((SeekBar)activity.findViewById(R.id.seekbar));
    }
    if (activity.seekBar != null)
    {
      activity.seekBar.setProgress(0);
    }
    setCurrentTimeText(activity, "0:00");
  }
  
  /**
   * Icons follow the saved settings rather than the current playlist fields, so they match what
   * the options menu will check.
   */
  private static void updateModeIcons(Audio291852 activity)
  {
    updateShuffleIcon(activity, getShuffleModeSetting(activity));
    updateRepeatIcon(activity, getRepeatModeSetting(activity));
  }
  
  /**
   * Runs from onPause and before a manual refresh. Only when a layout manager exists does it write
   * the scroll position, and with a playlist also the player state name and current track index,
   * to the activity's own preferences with a synchronous commit.
   */
  private static void savePlaybackState(Audio291852 activity)
  {
    if (activity.layoutManager != null)
    {
      // -1 means no row is fully visible, which is stored as 0. The value is read back as
      // listIndex by refreshPlaylistView.
      int listIndex = activity.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (activity.playlist != null)
          {
            editor.putString("playerState", activity.playlist.playerState.name());
            editor.putInt("currentTrack", activity.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Same static handoff as expandPlaylist: the screen playlist goes into the manager's slot before
   * the SAVE service starts, so the manager writes this list to Audio291852_playlist.json and
   * answers with PLAYLIST_SAVED or ERROR.
   */
  private static void savePlaylistToService(Audio291852 activity)
  {
    Intent saveIntent = new Intent("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.action.SAVE", null, activity, Audio291852_PlaylistManager.class);
    saveIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291852_playlist.json");
    Audio291852_PlaylistManager.setCurrentPlaylist(activity.playlist);
    activity.startService(saveIntent);
  }
  
  /**
   * Asks the manager to load Audio291852_playlist.json subject to maxAgeMillis; callers pass one
   * day, 24 × 60 × 60 × 1000 = 86400000 ms, or 0. The answer is PLAYLIST_LOADED, or
   * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the list from resources.
   */
  private static void loadPlaylistIfStale(Audio291852 activity, long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.action.LOAD", null, activity, Audio291852_PlaylistManager.class);
    loadIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291852_playlist.json");
    loadIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    activity.startService(loadIntent);
  }
  
  /**
   * One Toast is created lazily and reused with setText, so quick repeated taps on shuffle or
   * repeat replace the visible message instead of queuing several; null or empty messages are
   * skipped.
   */
  private static void showToast(Audio291852 activity, String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (activity.toast == null)
      {
        activity.toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
      }
      if (activity.toast != null)
      {
        activity.toast.setText(message);
        activity.toast.show();
      }
    }
  }
  
  /**
   * A color of -1 means take the active color from the toolbar theme's foreground, keeping the
   * current value when the theme attribute does not resolve; any other value is used directly. The
   * inactive color is derived from the active one through the same theme, or equals it when there
   * is none.
   */
  private static void applyToolbarColors(Audio291852 activity, int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        activity.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(activity, themeId));
      }
    }
    else
    {
      activity.activeColor = color;
    }
    activity.inactiveColor = activity.activeColor;
    int themeId = ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      activity.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(activity, themeId), activity.activeColor);
    }
    // Transport buttons, title and both time labels take the active color, while shuffle and
    // repeat start inactive until updateModeIcons or the mode setters tint them for the saved
    // mode.
    ImageView playButton = (ImageView)activity.findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activity.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)activity.findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activity.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)activity.findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activity.activeColor);
    }
    TextView currentTimeView = (TextView)activity.findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activity.activeColor);
    }
    ImageView prevButton = (ImageView)activity.findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activity.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)activity.findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activity.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView)activity.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(activity.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)activity.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(activity.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)activity.findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(activity.activeColor);
    }
  }
  
  /**
   * False without a cache service or with a null or empty file name; otherwise it checks that the
   * file at the cache service's path for that name exists on disk.
   */
  private static boolean isCachedFilePresent(Audio291852 activity, String fileName)
  {
    return (activity.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * A null uri is never fetched; any other uri is fetched unless it equals lastMetadataSource.
   */
  private static boolean shouldFetchStreamInfo(Audio291852 activity, String uri)
  {
    return (uri != null) && (!uri.equals(activity.lastMetadataSource));
  }
  
  /**
   * Fills the info dialog fields for a stream. With a song title "X" the title becomes the item
   * title, two line separators and "X". The server block has five lines: online or offline status,
   * current and unique listeners, peak listeners, maximum listeners and bitrate. Artist, album and
   * year are cleared so onPrepareDialog hides those sections, and the description comes from the
   * item.
   */
  private static void fillStreamTrackInfo(Audio291852 activity, AudioItem item, TrackData trackData)
  {
    String serverInfo;
    // TrackData.empty() is compared by identity and treated like null, meaning no stream data.
    if ((trackData != null) && (trackData != TrackData.empty()))
    {
      String separator = System.getProperty("line.separator");
      activity.trackInfoTitle = trackData.getSongTitle().length() > 0 ? item.title + separator + separator + trackData.getSongTitle() : item.title;
      serverInfo = new StringBuilder()
        .append(activity.getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners))).append(separator)
        .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners))).append(separator)
        .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners))).append(separator)
        .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate))).toString();
    }
    else
    {
      activity.trackInfoTitle = item.title;
      serverInfo = "";
    }
    activity.trackInfoShoutcast = serverInfo;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.description;
  }
  
  /**
   * Clears the running task and pending item at once, so a later onSaveInstanceState no longer
   * records a fetch in progress. The dialog work is posted to handler, so it runs on the thread
   * that owns it whichever thread delivers the data; there the progress dialog 3 is removed and
   * the info dialog 2 is shown.
   */
  private static void showStreamInfo(final Audio291852 activity, final AudioItem item, final TrackData trackData)
  {
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    if (activity.handler != null)
    {
      activity.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          activity.removeDialog(3);
          Audio291852.fillStreamTrackInfo(activity, item, trackData);
          activity.trackInfoScrollY = 0;
          activity.showingTrackInfo = true;
          activity.showDialog(2);
          Audio291852.shouldFetchStreamInfo(activity, item.uri);
        }
      });
    }
  }
  
  /* Hands the newly loaded playlist to the audio service, keeping its current track where possible. */
  private static void syncServicePlaylist(Audio291852 activity, Playlist newPlaylist)
  {
    // Without a service or a new list nothing happens. A service with no playlist simply takes the
    // new one; otherwise its current index may be carried into the new list and its player state
    // is copied before handing it over.
    if ((activity.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service list equals the screen list, the index mapping is skipped and only the
        // state is copied. A service list that is a different playlist altogether makes the method
        // return without handing anything over, so playback from another list is left alone.
        if (!servicePlaylist.isEqualTo(activity.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only if it points at the item the service is playing in
          // the new list too. Otherwise the playing item is searched for in the new list, first as
          // an item and then by its uri alone. It ends at -1 when the item cannot be found or
          // nothing is playing.
          if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), activity.audioService.getCurrentItem())))
          {
            AudioItem playingItem = activity.audioService.getCurrentItem();
            if (playingItem != null)
            {
              index = newPlaylist.indexOf(playingItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(playingItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An invalid result such as -1 leaves the new list's own current index unchanged.
          // Example: the service plays index 3, and in the new list that item sits at 5, so
          // getItem(3) differs, indexOf finds 5 and 5 becomes current.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = activity.audioService.getState();
      }
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.playerType = 0;
    }
  }
  
  /**
   * Background pass that brings cache records in line with the files on disk and with what the
   * service is playing. It returns whether any record changed, and onPostExecute redraws the rows
   * only then. isCancelled is checked before each item, so onStop's cancel(true) ends the pass
   * between items.
   */
  final class PlaylistCacheTask
    extends AsyncTask
  {
    Audio291852 owner;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = owner.playlist;
      boolean changed = false;
      if ((playlist != null) && (owner.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null)
        {
          // With a service, the cache checks below also set playing-state records, but only when
          // the service holds this same list.
          boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service is on another playlist, an empty placeholder item is used, so isSameAs
          // is false for every entry and no row is marked as playing.
          AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = owner.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                // A record marked cached is unmarked when caching is disabled or its file is gone,
                // so rows stop offering offline playback for it.
                if (cacheItem.cached)
                {
                  if (!(cacheEnabled && Audio291852.isCachedFilePresent(owner, cacheItem.fileName)))
                  {
                    owner.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && Audio291852.isCachedFilePresent(owner, cacheItem.fileName)) {
                    owner.audioCacheService.setItemCached(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a QUEUED record is queued with the cache service if its
                // item is cacheable and not a live stream; QUEUED records are left alone when
                // auto-download is off.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    owner.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThis) || (!isCurrent)))
                {
                  owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's record follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other state the item is skipped without a change.
              if ((playingThis) && (isCurrent))
              {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                  {
                    cacheService = owner.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheService = owner.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  cacheService = owner.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the cached and downloaded reconciliation runs, so no
          // playing-state records change.
          int count = owner.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = owner.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if (cacheEnabled && Audio291852.isCachedFilePresent(owner, cacheItem.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setItemCached(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && Audio291852.isCachedFilePresent(owner, cacheItem.fileName)) {
                    owner.audioCacheService.setItemCached(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService cacheService = owner.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Rows are redrawn only for a pass that finished uncancelled with changes and while the list
     * view exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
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
  
  /**
   * Turns player broadcasts into widget updates. Every action is ignored unless the service plays
   * this screen's list, so another list's playback cannot touch these controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Audio291852 activity = Audio291852.this;
      if (!Audio291852.isPlayingThisPlaylist(activity)) {
        return;
      }
      if ("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
        intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Preparing: the title shows the service's now-playing text, pause is shown in advance,
        // blinking stops and progress goes back to the start while the track loads.
        case Preparing: 
          if (activity.audioService != null)
          {
            Audio291852.setTrackTitleText(activity, activity.audioService.getNowPlayingText());
          }
          Audio291852.updatePlayPauseButtons(activity, true);
          Audio291852.stopBlinking(activity);
          if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          Audio291852.setCurrentTimeText(activity, "0:00");
          break;
        // Stopped: progress resets and play is shown; the title is blanked unless it already reads
        // no_track, so that message stays.
        case Stopped: 
          Audio291852.resetSeekBar(activity);
          Audio291852.updatePlayPauseButtons(activity, false);
          Audio291852.stopBlinking(activity);
          if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
            Audio291852.setTrackTitleText(activity, "");
          }
          break;
        // Playing: a full refresh sets the duration and restarts the once-a-second ticker; Paused
        // shows play and starts the blink of the current time.
        case Playing: 
          Audio291852.refreshPlaybackControls(activity);
          Audio291852.updatePlayPauseButtons(activity, true);
          Audio291852.stopBlinking(activity);
          break;
        case Paused: 
          Audio291852.updatePlayPauseButtons(activity, false);
          Audio291852.startBlinking(activity);
          break;
        default: 
          break;
        }
        // Rows are redrawn after every state change so their playing or paused marks follow the
        // player.
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position updates move the bar and the label only when the bar is on screen; a missing
      // extra counts as position 0.
      if ("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action))
      {
        if (activity.seekBar != null)
        {
          int position = intent.getIntExtra("com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          Audio291852.setCurrentTimeText(activity, TimeFormatter.format(position));
        }
        return;
      }
      // Empty or missing text becomes no_track. Non-empty text arriving while the player is
      // stopped is blanked unless the title already reads no_track, which matches the Stopped
      // handling above.
      if ("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((activity.audioService != null) && (activity.audioService.getState() == AudioService.PlaybackState.Stopped) && (activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = activity.getString(R.string.no_track);
        }
        Audio291852.setTrackTitleText(activity, text);
        return;
      }
      // ERROR puts the service's message in the title line; TRACK_CHANGED passes through here
      // without any effect.
      if ((!"com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED".equals(action)) && ("com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio291852.setTrackTitleText(activity, message);
        }
      }
    }
  }
  
  /**
   * Handles the playlist manager's answers to load, expand, save and error requests started by
   * loadPlaylistIfStale, expandPlaylist and savePlaylistToService.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Audio291852 activity = Audio291852.this;
      boolean loaded = "com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean handOver = true;
      if (loaded)
      {
        // Decided before the screen list is replaced: no handover without a service or when the
        // service holds a different playlist; a service with no playlist does get the new one.
        if ((activity.audioService == null) || ((activity.audioService.getPlaylist() != null) && (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))) {
          handOver = false;
        }
        // The saved shuffle and repeat modes are applied to the loaded list so it follows the
        // settings rather than whatever the file held.
        Playlist.RepeatMode repeatMode = Audio291852.getRepeatModeSetting(activity);
        Playlist.PlaylistMode playlistMode = Audio291852.getShuffleModeSetting(activity);
        Playlist newPlaylist = Audio291852_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          activity.playlist = newPlaylist;
          activity.playlist.repeatMode = repeatMode;
          activity.playlist.playlistMode = playlistMode;
          Audio291852.syncServicePlaylist(activity, activity.playlist);
          Audio291852.refreshPlaylistView(activity);
          Audio291852.updateModeIcons(activity);
          // The freshly loaded list is saved back through the manager; the later handover then
          // gives the service the same instance the screen shows.
          Audio291852.savePlaylistToService(activity);
          if (handOver)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.playerType = 0;
          }
          Audio291852.refreshPlaybackControls(activity);
          // A service paused on this list starts the time blink again, since the refresh above
          // does not start it.
          if ((activity.audioService != null) && (Audio291852.isPlayingThisPlaylist(activity)) && (activity.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio291852.startBlinking(activity);
          }
        }
        return;
      }
      if ("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing saved or the file is too old: the list is rebuilt from resources, and the
        // expansion answers with PLAYLIST_EXPANDED.
        Audio291852.expandPlaylist(activity);
        return;
      }
      if ("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handover rule and mode handling as for a loaded list, but nothing is saved here,
        // since expandPlaylist asked the manager to save after expanding.
        if ((activity.audioService == null) || ((activity.audioService.getPlaylist() != null) && (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))) {
          handOver = false;
        }
        Playlist.RepeatMode repeatMode = Audio291852.getRepeatModeSetting(activity);
        Playlist.PlaylistMode playlistMode = Audio291852.getShuffleModeSetting(activity);
        Playlist newPlaylist = Audio291852_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          activity.playlist = newPlaylist;
          activity.playlist.repeatMode = repeatMode;
          activity.playlist.playlistMode = playlistMode;
          Audio291852.syncServicePlaylist(activity, activity.playlist);
          Audio291852.refreshPlaylistView(activity);
          Audio291852.updateModeIcons(activity);
          if (handOver)
          {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.playerType = 0;
          }
        }
        // The spinner stops even when the manager left no playlist in its slot.
        Audio291852.stopRefreshSpinner(activity);
        return;
      }
      // For ERROR only an ERROR_EXPANDING status changes the UI by stopping the spinner; saving
      // and loading errors leave the screen as it is. valueOf needs the status extra to name a
      // PlaylistStatus constant.
      if ((!"com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio291852.stopRefreshSpinner(activity);
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Created with the activity, so runnables posted to it run on the thread that created the
   * activity; metadata callbacks use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistCacheTask cacheTask;
  private View trackInfoView;
  MetadataTask trackInfoTask;
  /**
   * volatile so a value written on one thread is seen by others; compared with a stream uri by
   * shouldFetchStreamInfo and kept across recreation under the key LastBad7Html.
   */
  volatile String lastMetadataSource;
  /**
   * Contents of info dialog 2, filled by fillStreamTrackInfo or the tag callback, read by
   * onPrepareDialog and saved in onSaveInstanceState so the dialog reappears with the same text
   * after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched while progress dialog 3 shows; saved as GettingTrackInfo
   * so onCreate knows a fetch was pending.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Last text put in the title line, restored in onCreate and compared with no_track by the
   * receiver and refreshPlaybackControls.
   */
  private String statusText;
  /**
   * True only on a fresh launch not coming from a notification; cleared once playback on start has
   * been considered, in refreshPlaylistView or onServiceConnected.
   */
  private boolean autoPlayOnStart;
  private boolean activityRetained;
  private int toolbarColor;
  /**
   * Whether the playlist comes through the manager's load and expand steps rather than straight
   * from resources; it decides the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * refreshSpinnerActive holds a spinner request made before the menu existed; needRefreshAction
   * decides whether the refresh item stays in the menu.
   */
  private boolean refreshSpinnerActive;
  private boolean needRefreshAction;
  /**
   * -1 until onCreate fills it with the default station id; StationNames.getName uses it for the
   * share text when no track label is available.
   */
  int accentColor = -1;
  /**
   * A set-sound request waiting on a permission answer; -1 in both means none is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  private Playlist playlist;
  private AudioService audioService;
  private Toast toast = null;
  /**
   * Both colors start as the same translucent white and are replaced by applyToolbarColors once
   * the theme or toolbar swatch is known.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceBound is true after onServiceConnected; serviceBinding marks a bind in progress, and
   * onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuShown = true;
  private boolean blinkVisible = false;
  /**
   * Rotation of the default display, read once in onCreate.
   */
  private int displayRotation = -1;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioCacheController pendingConnection;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once by
   * refreshPlaylistView or onServiceConnected.
   */
  private int autoPlayTrack = -1;
  /**
   * Cached views looked up lazily by the helpers; onStop drops seekBar and trackTitleView so they
   * are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Receives the bound AudioService, refreshes the controls and reconciles the screen and service
   * playlists before any playback on start.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio291852.this.audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      Audio291852.this.serviceBound = true;
      Audio291852.refreshPlaybackControls(Audio291852.this);
      // A service already paused on this list resumes the time blink as soon as the screen
      // connects.
      if ((Audio291852.this.audioService != null) && (Audio291852.isPlayingThisPlaylist(Audio291852.this)) && (Audio291852.this.audioService.getState() == AudioService.PlaybackState.Paused))
      {
        Audio291852.startBlinking(Audio291852.this);
      }
      if ((Audio291852.this.playlist != null) && (Audio291852.this.audioService != null))
      {
        Playlist servicePlaylist = Audio291852.this.audioService.getPlaylist();
        // Computed before the lists are reconciled, so it reflects what the service was doing:
        // stopped, or paused on a different list.
        boolean mayAutoPlay = (Audio291852.this.audioService.isStopped()) || ((Audio291852.this.audioService.isPaused()) && (!Audio291852.this.playlist.isSamePlaylist(servicePlaylist)));
        // A non-empty service list that is the same playlist replaces the screen's, and the
        // adapter shows the service's instance, so order and current track match playback. A null
        // or empty service list is replaced by the screen's instead; a non-empty different list is
        // kept by the service.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio291852.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Audio291852.this.playlist = servicePlaylist;
            Audio291852.this.audioService.playerType = 0;
            Audio291852.this.audioService.setResumeRequested(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio291852.this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio291852.this.audioService.setPlaylist(Audio291852.this.playlist);
          Audio291852.this.audioService.playerType = 0;
          Audio291852.this.audioService.setResumeRequested(false);
        }
        // Same one-time playback on start as refreshPlaylistView; both flags are cleared here, so
        // whichever of the two runs first with a service consumes them.
        if (Audio291852.this.autoPlayTrack >= 0)
        {
          if (mayAutoPlay) {
            Audio291852.playTrackAt(Audio291852.this, Audio291852.this.autoPlayTrack);
          }
          Audio291852.this.autoPlayTrack = -1;
          Audio291852.this.autoPlayOnStart = false;
        }
        else if (Audio291852.this.autoPlayOnStart)
        {
          if (mayAutoPlay) {
            Audio291852.playTrackAt(Audio291852.this, 0);
          }
          Audio291852.this.autoPlayOnStart = false;
        }
      }
      Audio291852.updateModeIcons(Audio291852.this);
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      Audio291852.this.serviceBound = false;
    }
  };
  /**
   * On connect the cache service switches to the shared audio_cache.dat file and merges this
   * screen's own cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio291852.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      Audio291852.this.cacheBound = true;
      Audio291852.this.audioCacheService.setActiveFile("audio_cache.dat");
      Audio291852.this.audioCacheService.mergeCache("Audio291852_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio291852.this.cacheBound = false;
      Audio291852.this.pendingConnection = null;
    }
  };
  /**
   * Each tick flips the current-time view between visible and invisible, giving the paused-state
   * blink; nothing happens before the view is cached.
   */
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio291852.this.currentTimeView != null)
      {
        TextView timeView;
        int visibility;
        if (Audio291852.this.blinkVisible)
        {
          timeView = Audio291852.this.currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          timeView = Audio291852.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        timeView.setVisibility(visibility);
        Audio291852.this.blinkVisible = !Audio291852.this.blinkVisible;
      }
    }
  });
  /**
   * Moves the bar and time label to the service position and reposts itself after 1000 ms while
   * the service is playing; once playback stops the chain ends until refreshPlaybackControls posts
   * it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio291852.this.audioService != null)
      {
        if (Audio291852.this.seekBar != null)
        {
          int position = Audio291852.this.audioService.getCurrentPosition();
          if (position != -1)
          {
            Audio291852.this.seekBar.setProgress(position);
            Audio291852.setCurrentTimeText(Audio291852.this, TimeFormatter.format(position));
          }
          else
          {
            Audio291852.this.seekBar.setProgress(position);
            Audio291852.setCurrentTimeText(Audio291852.this, "0:00");
          }
          if (Audio291852.this.audioService.isPlaying())
          {
            Audio291852.this.seekBar.postDelayed(Audio291852.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Negative positions, such as a row no longer bound to the adapter, are ignored; otherwise the
   * tapped row plays.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrackAt(this, position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the per-track menu. The group id names the action and the item id carries the track
   * index, which onContextItemSelected reads back. Track info (group 6) is offered only when an
   * item exists, ringtone only with telephony, and the other entries follow their enabled flags.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony(this))) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio291852_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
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
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 comes back from the write-settings screen opened by
   * requestWriteSettingsPermission; with writing now allowed, the stored request continues with
   * the storage permission step, and otherwise the pending pair is dropped. The superclass always
   * sees the result too.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings(this))
      {
        if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1))
        {
          checkPermissionThenSetSound(this, this.permissionRequestCode, this.permissionTrackIndex);
        }
      }
      else
      {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands the screen list to the service and plays its current index, 0 when there is
        // no list; without a bound service the tap does nothing.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        // Previous and next go to the service while it plays this list; otherwise only the screen
        // list's cursor moves and the rows are redrawn, so nothing starts playing. next passes
        // MANUAL as the reason.
        if (id == R.id.prev)
        {
          if (isPlayingThisPlaylist(this))
          {
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingThisPlaylist(this))
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE based on the saved setting and toasts the new
        // state.
        if (id == R.id.indicator_shuffle)
        {
          if (getShuffleModeSetting(this) == Playlist.PlaylistMode.SEQUENTIAL)
          {
            setShuffleMode(this, Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(this, Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        // Cycles the saved repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
        // each step.
        if (id == R.id.indicator_repeat)
        {
          Playlist.RepeatMode repeatMode = getRepeatModeSetting(this);
          switch (repeatMode)
          {
          case OFF: 
            setRepeatMode(this, Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK: 
            setRepeatMode(this, Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS: 
            setRepeatMode(this, Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    if (trackIndex != -1)
    {
      int groupId = item.getGroupId();
      // Groups 1 to 4 and 6 come from onCreateContextMenu, where the item id is the track
      // index. The other groups fall through to the inner switch, and unknown ones go to the
      // superclass.
      if (groupId != 6)
      {
        Intent shareIntent = null;
        int changed = 0;
        groups:
        switch (groupId)
        {
        // Ringtone, notification and alarm entries first make sure system settings may be written;
        // without that, the write-settings dialog runs and onActivityResult continues the request
        // later.
        case 1: 
          if (this.ringtoneMenuEnabled)
          {
            if (canWriteSettings(this))
            {
              checkPermissionThenSetSound(this, 1, trackIndex);
              return true;
            }
            requestWriteSettingsPermission(this, 1, trackIndex);
            return true;
          }
          break;
        case 2: 
          if (this.notificationMenuEnabled)
          {
            if (canWriteSettings(this))
            {
              checkPermissionThenSetSound(this, 2, trackIndex);
              return true;
            }
            requestWriteSettingsPermission(this, 2, trackIndex);
            return true;
          }
          break;
        case 3: 
          if (this.alarmMenuEnabled)
          {
            if (canWriteSettings(this))
            {
              checkPermissionThenSetSound(this, 3, trackIndex);
              return true;
            }
            requestWriteSettingsPermission(this, 3, trackIndex);
            return true;
          }
          break;
        // Shares the track's label through a plain-text ACTION_SEND chooser; a missing playlist or
        // item shows a toast instead and the menu item still counts as handled.
        case 4: 
          if (this.shareMenuEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                String label = buildTrackLabel(this, audioItem);
                String shareText = label.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : label;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default: 
          switch (groupId)
          {
          // Group 11 downloads a cacheable, non-live track and then plays it. The play intent
          // carries the track index, playlist id, manager prefix, title and a pending intent that
          // reloads the saved playlist, and is wrapped in a service PendingIntent handed to the
          // download.
          case 11: 
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
              {
                // Fresh request codes from IdGenerator keep each PendingIntent distinct, since the
                // system returns an existing PendingIntent for the same request code and an equal
                // intent.
                int playRequestCode = IdGenerator.next();
                Playlist screenPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.pelverel.lagupsssleman.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                if (screenPlaylist != null) {
                  playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID", screenPlaylist.id);
                }
                playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX", Audio291852_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  playIntent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", title);
                }
                Intent loadIntent = Audio291852_PlaylistManager.createLoadIntent(this, "Audio291852_playlist.json");
                playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                if (autoPlayIntent != null)
                {
                  // A bound cache service gets the download call directly; otherwise the same
                  // request goes out as a DOWNLOAD intent with the autoplay extras.
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
                return true;
              }
            }
            break groups;
          // Group 12 queues a download without autoplay, directly or through a DOWNLOAD intent
          // when no cache service is bound.
          case 12: 
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.queueDownload(audioItem.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          // Group 13 cancels a download and needs a bound cache service; groups 14 and 15 both
          // just play the track.
          case 13: 
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break groups;
          case 14: 
          case 15: 
            playTrackAt(this, trackIndex);
            break;
          // Pause (16) and stop (17) act only when the service holds this list and the chosen row
          // is its current track, so other rows cannot stop playback.
          case 16: 
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
            {
              this.audioService.playerType = 0;
              this.audioService.setResumeRequested(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          case 17: 
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
            {
              this.audioService.playerType = 0;
              this.audioService.setResumeRequested(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          // Group 18 restarts a track from the start: the current track of this list is also
          // seeked to 0, any other row only has its saved cache progress reset. Rows are redrawn
          // when something changed.
          case 18: 
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
              {
                this.audioService.playerType = 0;
                this.audioService.setResumeRequested(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                }
                changed = 1;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                changed = 1;
              }
              if (changed != 0)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          // Group 19 deletes the cached copy, directly or through a DELETE intent when no cache
          // service is bound.
          case 19: 
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteCache(audioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default: 
            return super.onContextItemSelected(item);
          }
          // Inner cases that break instead of returning land here and report the item as handled.
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          this.pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Sets up controls and the list, restores saved dialog and status state, decides playback on
   * start, and starts or reuses the playlist load. Receivers and service binding wait for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio291852_activity_title);
    // The controls layout is inflated into the stub; when inflation yields nothing the stub is
    // hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null)
    {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    // The list uses a vertical LinearLayoutManager kept in a field, so savePlaybackState and
    // refreshPlaylistView can read and restore the first visible row.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1)
    {
      this.accentColor = StationNames.getDefaultStationId(this);
    }
    boolean trackInfoPending;
    // trackInfoPending ends up true when the info dialog was showing or a fetch was pending. In
    // that case the playlist load below is requested with a maximum age of 0 instead of one day.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastMetadataSource = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackInfoItem != null) {
        trackInfoPending = true;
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
        setTrackTitleText(this, this.statusText);
      }
      this.refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    // AutoPlayTrack is honored only on a fresh launch, so a recreated screen does not start the
    // track again.
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      if (savedInstanceState == null) {
        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
    // When the manager is idle, an expandable list is loaded from the saved file, and a plain list
    // is built from the resource arrays at once and shown.
    if (!Audio291852_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio291852_track_types, R.array.Audio291852_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylistIfStale(this, (!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // The resource list gets the same cache key, saved modes and owner class as expandPlaylist
        // uses, so both ways produce a comparable playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio291852/playlist_774842_495624_291852";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio291852_track_files, R.array.Audio291852_track_titles, R.array.Audio291852_track_descriptions, R.array.Audio291852_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.playlistMode = getShuffleModeSetting(this);
        resourceExpander.repeatMode = getRepeatModeSetting(this);
        resourceExpander.ownerClassName = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshPlaylistView(this);
      }
    }
    else
    {
      // While the manager is busy, its pending broadcast will deliver the list; only a fresh
      // launch recomputes the expandable flags, and a running expansion shows the spinner.
      if (savedInstanceState == null)
      {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio291852_track_types, R.array.Audio291852_track_files);
        this.playlistExpandable = expandable;
        this.needRefreshAction = expandable;
      }
      if (Audio291852_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner(this);
      }
    }
    // Volume keys on this screen control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      this.displayRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors to take its colors from the toolbar theme until
    // onToolbarSwatchReady supplies a real one.
    applyToolbarColors(this, -1);
  }
  
  /**
   * Dialog 2 is the track-info dialog built on a kept view that onPrepareDialog fills; closing it
   * in either way clears showingTrackInfo so it does not reappear after recreation. Dialog 3 is
   * the progress dialog, and cancelling it stops the running fetch and removes itself.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio291852.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio291852.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio291852.this.trackInfoTask != null)
          {
            Audio291852.this.trackInfoTask.cancel(true);
            Audio291852.this.trackInfoTask = null;
            Audio291852.this.pendingTrackInfoItem = null;
            Audio291852.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * The share item is forced into the action bar or removed. The refresh item is kept only for
   * expandable lists, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuShown)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinnerActive)
      {
        startRefreshSpinner(this);
      }
    }
    else
    {
      this.refreshMenuItem = null;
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
  
  /**
   * A running metadata fetch is cancelled and the service reference dropped, so late callbacks
   * find nothing pending.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int handled;
    switch (item.getItemId())
    {
    // Going to the current track always answers with the no_current_track toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = 1;
      break;
    // Refresh saves the scroll position and current track first, then rebuilds the list from
    // resources with the spinner showing.
    case R.id.refresh: 
      savePlaybackState(this);
      expandPlaylist(this);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = 1;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(this, Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(this, Playlist.RepeatMode.OFF, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(this, Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
        break;
      }
      handled = 0;
      break;
    // Prefers the service's now-playing text, skipping the no_track text, plus a remote item's
    // uri; without a prepared service it uses the screen list's current track, and an empty label
    // falls back to the station name.
    case R.id.share: 
      String label = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String text = this.audioService.getNowPlayingText();
        if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
          label = getString(R.string.listening_to, text);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (label.length() > 0) {
            label = label + " ";
          }
          label = label + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        label = buildTrackLabel(this, this.playlist.getCurrentItem());
      }
      String shareText = label.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : label;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      handled = 1;
      break;
    // The shuffle choices apply the mode without a toast and leave handled at 0, so the superclass
    // also receives the item.
    case R.id.shuffle_mode_off: 
      setShuffleMode(this, Playlist.PlaylistMode.SEQUENTIAL, null);
      handled = 0;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(this, Playlist.PlaylistMode.SHUFFLE, null);
      handled = 0;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = 1;
      break;
    default: 
      handled = 0;
      break;
    }
    if (handled == 0)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  /**
   * Scroll position and playback state are saved whenever the screen leaves the foreground, before
   * a possible stop.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState(this);
    this.activityRetained = false;
  }
  
  /**
   * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the fetch
   * that will fill them.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, server info and description share one pattern: heading, divider and
        // text are shown when the value is non-empty and hidden otherwise.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable so it runs after layout,
            // when the text height is known.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio291852.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Live streams use StreamMetadataTask, assets AssetMetadataTask on a file descriptor, and
      // other items LocalMetadataTask on the uri; each keeps its task in trackInfoTask so
      // cancelling dialog 3 can stop it.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream is fetched only when its uri is not null and differs from
          // lastMetadataSource. Otherwise the info is shown at once from an empty TrackData.
          if (shouldFetchStreamInfo(this, item.uri))
          {
            this.pendingTrackInfoItem = item;
            MetadataTask.Listener streamInfoListener = new MetadataTask.Listener()
            {
              @Override
              public void onTrackData(TrackData trackData)
              {
                Audio291852.showStreamInfo(Audio291852.this, item, trackData);
              }
            };
            StreamMetadataTask streamTask = new StreamMetadataTask(streamInfoListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(item.uri);
            return;
          }
          showStreamInfo(this, item, TrackData.empty());
          return;
        }
        this.pendingTrackInfoItem = item;
        TrackInfoCallback tagListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(final TrackInfo trackInfo)
          {
            Audio291852.this.trackInfoTask = null;
            Audio291852.this.pendingTrackInfoItem = null;
            if (Audio291852.this.handler != null)
            {
              Audio291852.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio291852.this.removeDialog(3);
                  // A tag title replaces the item title only when non-empty; a null result clears
                  // artist, album and year, and server info is always cleared for non-stream
                  // tracks.
                  Audio291852.this.trackInfoTitle = (trackInfo != null) && (trackInfo.title != null) && (trackInfo.title.length() > 0) ? trackInfo.title : item.title;
                  Audio291852.this.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                  Audio291852.this.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                  Audio291852.this.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                  Audio291852.this.trackInfoShoutcast = "";
                  Audio291852.this.trackInfoDescription = item.description;
                  Audio291852.this.trackInfoScrollY = 0;
                  Audio291852.this.showingTrackInfo = true;
                  Audio291852.this.showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist.folder;
            // The asset path joins folder and uri, so folder "music" and uri "a.mp3" give
            // "music/a.mp3", while an empty or null folder gives "a.mp3".
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(getAssets().openFd(assetPath));
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the dialog still appears with the item's own title
            // and description, built as for a stream without data.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio291852.this.removeDialog(3);
                  Audio291852.fillStreamTrackInfo(Audio291852.this, item, null);
                  Audio291852.this.trackInfoScrollY = 0;
                  Audio291852.this.showingTrackInfo = true;
                  Audio291852.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        LocalMetadataTask uriTask = new LocalMetadataTask(tagListener);
        this.trackInfoTask = uriTask;
        uriTask.execute(item.uri);
        return;
      }
      // No pending item means nothing to fetch, so the progress dialog is removed through the
      // handler.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio291852.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the shuffle and repeat submenu choices that match the saved settings each time the menu
   * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off choice.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleModeSetting(this) == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null) {
          shuffleChoice.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatModeSetting(this);
        int repeatChoiceId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          repeatChoiceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatChoiceId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
        if (repeatChoice != null) {
          repeatChoice.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1, 2 and 3 come from checkPermissionThenSetSound and map to sound types 1, 2 and
   * 4; the stored track index is used only when the first result is a grant. The pending pair is
   * cleared for every code, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this, this.permissionTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this, this.permissionTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(this, this.permissionTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }
  
  /**
   * Only expandable lists react: after an expansion the list is expanded again, and after a save
   * it is reloaded if the file is at most one day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio291852_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist(this);
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistIfStale(this, 86400000L);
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
  
  /**
   * Marks that the instance is being kept across a configuration change; onPause sets the flag
   * back to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the dialog contents, the pending fetch item, the spinner and refresh flags and the title
   * text, which onCreate reads back under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastMetadataSource);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while the info dialog shows, so a closed dialog keeps its
    // last saved offset.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerActive);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the player with a START intent unless a bind exists or is pending, registers the three
   * local receivers once per start, and refreshes the controls for the current service state.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent bindIntent = new Intent("com.pelverel.lagupsssleman.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, this.playerConnection, BIND_AUTO_CREATE);
    }
    // Each receiver field is null after onStop, so registration happens once per visible period
    // and onStop can unregister exactly what was registered.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter playerFilter = new IntentFilter("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.pelverel.lagupsssleman.broadcast.ERROR");
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291852.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }
    }
    refreshPlaybackControls(this);
  }
  
  /**
   * Saves an expandable list unless a save is already running, cancels the cache pass, releases
   * the binding and receivers, and stops the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio291852_PlaylistManager.isSaving(this)))
    {
      savePlaylistToService(this);
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // The binding is released whether it completed or is still pending. The seek bar and title view
    // are dropped so they are looked up again after a restart.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshSpinner(this);
  }
  
  /**
   * A background of -1 leaves the controls' background alone; the text color is always passed on,
   * where -1 again means take the color from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(this, textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
}
