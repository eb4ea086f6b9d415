/*
 * Runs a music player screen: a RecyclerView of playlist tracks plus play, pause, seek, shuffle
 * and repeat controls, whose taps become intents for the bound AudioService, the audio cache
 * service or a ringtone service. The playlist comes straight from resource arrays or, when those
 * arrays describe an expandable list, is loaded or expanded by Audio291857_PlaylistManager, whose
 * result returns as a local broadcast and is handed to both the list adapter and the service.
 * onStart binds the service and registers three receivers, and onStop undoes both. Shuffle and
 * repeat choices live in a named preferences file and are reread on each use.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons wired in onCreate and as the PlaylistAdapter
 * callback for row taps and row context menus, so the buttons and the list both funnel into the
 * same playback helpers such as playTrackAt.
 */
public class Audio291857 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// INNER CLASSES

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        /**
         * Registered in onStart for the ringtone service's set and error actions and unregistered
         * in onStop; neither branch changes any activity state.
         */
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of Audio291857_PlaylistManager. A loaded or expanded playlist replaces
     * the field, keeps the shuffle and repeat modes the user chose, is reconciled with the
     * service's current track and redrawn; a failed load falls back to expanding from resources;
     * an expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when the service exists and either holds no playlist or holds the same
                // playlist as the one about to be replaced. Service null gives false, service
                // playlist null gives true, service playing another playlist gives false, so
                // another screen's playback is never swapped out. It must be computed before
                // playlist is reassigned below.
                boolean updateServicePlaylist =
                     !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap so the user's current choice
                // overrides whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot rather than the intent;
                // null leaves the current playlist untouched.
                Playlist loadedPlaylist = Audio291857_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // adoptPlaylist runs before the adapter refresh so the service's current track
                    // index is copied into the new list before rows are drawn and before
                    // refreshPlaylistAdapter decides on autoplay.
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Sends the adopted playlist back to the manager's SAVE action under the same
                    // file name.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this playlist, the current time starts blinking
                    // to show the paused state.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from the resource arrays, and the
                // manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as the loaded branch; unlike it, no save is sent here because
                // expandPlaylist already asks the manager to save after expanding.
                boolean updateServicePlaylist =
                     !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio291857_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stops the spinner started by expandPlaylist whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the extra to hold an exact PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only expansion runs with the refresh animation, so only its error has UI
                        // to undo; load and save errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
        }
    }

    /**
     * Updates the player area from AudioService broadcasts: state changes toggle play and pause
     * and reset the seek bar, position changes move it, text changes set the title, and errors
     * replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Everything is ignored while the service is on another playlist, so playback started
            // from elsewhere does not repaint this screen.
            if (!isPlayingPlaylist()) return;
            if ("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
                intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and match a PlaybackState constant name, or
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the pause button and zeroes progress and time before any
                // position broadcast arrives, so the previous track's time does not linger.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Playing redraws the whole player, which also schedules progressUpdater, and ends
                // any blinking.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Stopped:
                    // onStop nulls the seekBar field, so it is looked up again here before being
                    // zeroed.
                    if (null == seekBar) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (null != seekBar)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Clear the track title text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Paused keeps the seek position and starts the blinker on the current time; every
                // other state calls stopBlinking to end it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) blinker.start();
                    break;
                }
                // Every state change redraws the rows so per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from getDuration.
                    int position = intent.getIntExtra("com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; while the service is stopped, any
                // other incoming text is blanked instead unless the title already shows no-track,
                // matching the Stopped case that clears the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null  &&
                        audioService.getState() == AudioService.PlaybackState.Stopped  &&
                        statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)) {
                // A null message keeps the current title.
                String errorMessage = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }// method onReceive
    }// class AudioServiceReceiver

    /**
     * Background pass over the playlist that brings the cache service's records in line with files
     * on disk and, when the audio service is bound, with the track it is playing. It returns
     * whether any record changed so onPostExecute knows to redraw. The activity field must be set
     * before execute, because doInBackground reads it with no null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio291857 activity = null;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing to reconcile without a playlist or a bound cache service; false means no
            // redraw.
            if (activity.playlist == null  ||  activity.cacheService == null) {
                return new Boolean(changed);
            }
            // autoDownload holds CacheSettings.isEnabled() and autoFetch holds
            // isAutoDownloadEnabled(). With autoDownload false every fileExists test below is
            // false, so cached items lose their cached flag and DOWNLOADED items fall back to
            // NONE.
            boolean autoDownload = CacheSettings.isEnabled();
            boolean autoFetch = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // When the service plays another playlist, trackItem is an empty item that matches
                // no row, so no row is treated as current.
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem trackItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop also checks isCancelled so a cancel from onStop ends the pass between
                // items.
                for (int i = 0;  i < count && !this.isCancelled();  i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (null == item) continue;
                    String fromUri = item.uri;
                    boolean isCurrentItem = item.isSameAs(trackItem);
                    if (activity.cacheService.isTracked(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                        // A record marked cached whose file name is empty or whose file is missing
                        // on disk loses its cached flag.
                        if (cacheItem.cached) {
                            boolean fileExists = autoDownload  &&
                                activity.cacheService != null  &&
                                cacheItem.fileName != null  &&
                                cacheItem.fileName.length() > 0  &&
                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (!fileExists) {
                                activity.cacheService.setItemCached(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED record not yet flagged cached is promoted when its file
                            // exists and reset to NONE when it does not; either way it counts as a
                            // change.
                            boolean fileExists = autoDownload  &&
                                activity.cacheService != null  &&
                                cacheItem.fileName != null  &&
                                cacheItem.fileName.length() > 0  &&
                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (fileExists) {
                                activity.cacheService.setItemCached(fromUri, true);
                            } else {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // QUEUED records go back to the download queue only when auto fetch is on
                        // and the item is cacheable and not a live stream.
                        if (autoFetch  &&  status == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)  &&  !(isCurrentPlaylist && isCurrentItem)) {
                            // A PLAYING or STREAMING mark on anything but the service's current
                            // track of this playlist is left over from earlier playback and
                            // becomes STOPPED.
                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current track's record follows the live service state: STREAMING or
                    // PLAYING while playing, PAUSED while paused; a stopped service leaves the
                    // record as it is.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }// for each item in playlist
            } else {  // audioService == null
                // Without the audio service only the file checks run; play-state marks are left
                // alone.
                int count = activity.playlist.size();
                for (int i = 0;  i < count && !this.isCancelled();  i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (null == item) continue;
                    String fromUri = item.uri;
                    if (activity.cacheService.isTracked(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                        if (cacheItem.cached) {
                            boolean fileExists = autoDownload  &&
                                activity.cacheService != null  &&
                                cacheItem.fileName != null  &&
                                cacheItem.fileName.length() > 0  &&
                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (!fileExists) {
                                activity.cacheService.setItemCached(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = autoDownload  &&
                                activity.cacheService != null  &&
                                cacheItem.fileName != null  &&
                                cacheItem.fileName.length() > 0  &&
                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                            if (fileExists) {
                                activity.cacheService.setItemCached(fromUri, true);
                            } else {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }// for each item in playlist
            }// if audioService != null / else
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(changed);
        }// doInBackground

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }// onPostExecute
    }// class CacheSyncTask

// OVERRIDDEN METHODS

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CHECK_WRITE_SETTINGS is the return from the system write-settings screen opened
        // by requestWriteSettingsPermission. If access is now granted and a request is pending,
        // the storage permission step resumes with the stored code and track; otherwise the
        // pending request code and track index are dropped.
        switch (requestCode) {
        case REQUEST_CHECK_WRITE_SETTINGS:
            if (canWriteSettings()) {
                /* user granted write settings permission */
                if (permissionRequestCode != -1  &&  permissionTrackIndex != -1)
                    setAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }
        // Runs for every request code, including the write-settings case handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }// onBackPressed

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play, pause and stop need the bound service; prev and next fall
        // back to moving the local playlist cursor.
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this activity's playlist first, so Play plays this list at
                // its current index, or 0 when there is no playlist, even if the service was on
                // another playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist it changes track itself; otherwise only the
            // local current index moves and the rows are redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                Intent prevIntent =
                    new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent =
                    new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to sequential.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the track position as the menu item id and the action as the
        // group id. Group ids 1, 2, 3, 4 and 6 are the ones it adds.
        int position = item.getItemId();
        // Items without a track position do not come from the row menu and go to the superclass.
        if (position == ListView.INVALID_POSITION) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == 1) {  /* set as ringtone */
            // Each sound option does nothing when its menu flag is off but still consumes the
            // item. With write-settings access already present it goes straight to the storage
            // permission step; otherwise a dialog asks the user to grant write access first, and
            // onActivityResult resumes the request.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_CHECK_WRITE_SETTINGS_FOR_RINGTONE, position);
                    return true;
                } else {
                    requestWriteSettingsPermission(REQUEST_CHECK_WRITE_SETTINGS_FOR_RINGTONE, position);
                    return true;
                }
            }
            return true;
        } else if (groupId == 2) {  /* set as notification sound */
            // Same flow as the ringtone entry, with the notification request code.
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_CHECK_WRITE_SETTINGS_FOR_NOTIFICATION, position);
                    return true;
                } else {
                    requestWriteSettingsPermission(REQUEST_CHECK_WRITE_SETTINGS_FOR_NOTIFICATION, position);
                    return true;
                }
            }
            return true;
        } else if (groupId == 3) {  /* set as alarm sound */
            // Same flow as the ringtone entry, with the alarm request code.
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_CHECK_WRITE_SETTINGS_FOR_ALARM, position);
                    return true;
                } else {
                    requestWriteSettingsPermission(REQUEST_CHECK_WRITE_SETTINGS_FOR_ALARM, position);
                    return true;
                }
            }
            return true;
        } else if (groupId == 4) {  /* share... */
            if (shareMenuEnabled) {
                // Builds a plain-text ACTION_SEND from the row's listening text; a missing
                // playlist or row item shows a toast and sends nothing.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlayingText = formatListeningText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, appId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }// if audioItem
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }// if playlist
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            return true;
        } else if (groupId == 6) {  /* view track info */
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // gettingTrackItem must be set before showDialog, because onPrepareDialog
                    // reads it to start the metadata fetch for this row.
                    gettingTrackItem = audioItem;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        } else if (groupId == 11) {  /* download to cache and play when done */
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator request code, so two
                        // downloads do not share one pending intent, since intents that differ
                        // only in extras would otherwise match.
                        int autoplayRequestCode = IdGenerator.next();
                        Playlist restorePlaylist = playlist;
                        String restoreTrackTitle = audioItem.title;
                        int restoreTrackIndex = position;
                        /* set up pending intent that plays the track once it is downloaded */
                        Intent restoreIntent = new Intent("com.pelverel.lagupsssleman.audio.action.PLAY",
                                null, this, AudioService.class);
                        restoreIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", restoreTrackIndex);
                        restoreIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                        if (restorePlaylist != null) {
                            restoreIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID",
                                         restorePlaylist.id);
                        }
                        restoreIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio291857_PlaylistManager.getActionPrefix());
                        if (restoreTrackTitle != null && !restoreTrackTitle.isEmpty())
                            restoreIntent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", restoreTrackTitle);
                        Intent loadPlaylistIntent = Audio291857_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST_JSON);
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadPlaylistIntent, 0);
                        restoreIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                            autoplayRequestCode, restoreIntent, 0);
                        if (autoplayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise the same request goes as a DOWNLOAD intent to
                        // AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }// if audio can be added to cache
                }// if audioItem
            }
            return true;
        } else if (groupId == 12) {  /* download to cache */
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }// if audio can be added to cache
                }// if audioItem
            }
            return true;
        } else if (groupId == 13) {  /* purge in cache */
            if (playlist != null  &&  cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        } else if (groupId == 14 || groupId == 15) {  /* play */
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        } else if (groupId == 16) {  /* pause */
            if (audioService != null) {
                boolean isAlreadyPlaying = playlist != null  &&
                    playlist.isSamePlaylist(audioService.getPlaylist())  &&
                    playlist.isCurrentIndex(position);
                if (isAlreadyPlaying) {
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }// if audioService
            return true;
        } else if (groupId == 17) {  /* stop */
            if (audioService != null) {
                boolean isAlreadyPlaying = playlist != null  &&
                    playlist.isSamePlaylist(audioService.getPlaylist())  &&
                    playlist.isCurrentIndex(position);
                if (isAlreadyPlaying) {
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }// if audioService
            return true;
        } else if (groupId == 18) {  /* reset resume position */
            boolean refresh = false;
            if (audioService != null && playlist != null) {
                boolean isAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist())  &&
                    playlist.isCurrentIndex(position);
                if (isAlreadyPlaying) {
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        String uriToResume = playlist.getUri(position);
                        cacheService.setProgress(uriToResume, 0);
                    }
                    refresh = true;
                } else if (cacheService != null) {
                    String uriToResume = playlist.getUri(position);
                    cacheService.setProgress(uriToResume, 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }// if audioService
            return true;
        } else if (groupId == 19) {  /* delete from cache */
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            return true;
        }// if groupId
        return super.onContextItemSelected(item);
    }// onContextItemSelected

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers receivers through this manager, so it is set up first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio291857_activity_title);
        // The controls live in a ViewStub inflated here; an inflated id of -1 leaves the inflated
        // root with the id its own layout gives it.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(-1);
            View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields that updatePlayPauseButtons also fills lazily; prev,
        // next, shuffle and repeat only need listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain R.id.recycler, as the list is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appId starts at -1, meaning unset, and is replaced by the default station id used in
        // share texts.
        if (appId == -1)
            appId = StationNames.getDefaultStationId(this);
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // restoredShowingTrackInfo also counts a metadata fetch still in progress, so the
            // playlist reload below passes an age of 0 instead of one day while track info is
            // being restored.
            restoredShowingTrackInfo = showingTrackInfo;
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackItem != null)
                restoredShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            // refreshSpinning and needRefresh restore the refresh menu item's state;
            // playlistExpandable tells onRestart and onStop which playlist path is in use.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }// if savedInstanceState != null
        boolean fromNotification = false;
        Intent getExtrasIntent = getIntent();
        if (getExtrasIntent != null) {
            if (savedInstanceState == null) {
                // AutoPlayTrack is read only on a fresh launch, so recreating the activity does
                // not replay the requested track.
                autoPlayTrack = getExtrasIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = getExtrasIntent.getBooleanExtra("fromNotification", false);
        }// if getIntent() != null
        // Playing track 0 on load is wanted only on a fresh launch that did not come from the
        // notification; refreshPlaylistAdapter and onServiceConnected consume the flag.
        startPlayOnLoad = savedInstanceState == null  &&  !fromNotification;
        // With the manager idle, the playlist is created now: the expandable case asks the manager
        // to load the JSON file and waits for its broadcast, while the fixed case builds the list
        // from the four resource arrays right here.
        if (!Audio291857_PlaylistManager.isLoadingOrExpanding(this)) {
            /* check whether the track list has to be expanded */
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio291857_track_types,
                                            R.array.Audio291857_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean bustCache = (!showingTrackInfo && !restoredShowingTrackInfo);
                // With bustCache the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylistFile(bustCache ? DEFAULT_PLAYLIST_AGE_SECS * 1000L : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Cache key and owner match those in expandPlaylist, so both paths describe the
                // same playlist.
                expander.cacheKey = "Audio291857/playlist_774842_495624_291857";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                                          R.array.Audio291857_track_files,
                                          R.array.Audio291857_track_titles,
                                          R.array.Audio291857_track_descriptions,
                                          R.array.Audio291857_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.playlistMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                // The fixed playlist is ready at once, so the adapter is filled without waiting
                // for a broadcast.
                playlist = filledExpander.build();
                refreshPlaylistAdapter();
            }// if playlistExpandable / else
        } else {  // Playlist Manager is already running
            // The manager is busy with an earlier request; its result reaches the receiver
            // registered in onStart, so no new request is made.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Audio291857_track_types,
                                                  R.array.Audio291857_track_files);
                needRefresh = playlistExpandable;  /* keeps the refresh action in the menu */
            }
            // An expansion already under way gets its spinner back.
            if (Audio291857_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }// if Playlist Manager is not running
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into the content ad layout; onDelayedAdLoad repeats this load.
        AdManager.loadAd(this, contentAdLayout);
        // displayRotation is stored only when the window manager and its default display are
        // available.
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = (windowMgr != null) ? windowMgr.getDefaultDisplay() : null;
        if (display != null) {
            displayRotation = display.getRotation();
        }
        /* set sane defaults for the user interface before we get data from the audio service */
        applyThemeColors(-1);
    }// method onCreate

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; onPrepareDialog runs before each show and is where they
        // get their content.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll position.
            trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing either way clears showingTrackInfo, so a later recreate does not
                        // restore the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_WAIT_FOR_TRACK_INFO:
            ProgressDialog pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancelling cancels the fetch and removes the dialog, so the next showDialog builds
            // and prepares it afresh; with no task running the dialog simply closes.
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
            });
            dialog = (Dialog) pdialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }// onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareActionVisible decides whether the share item stays in the menu, always shown as an
        // action with a share icon.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                MenuItem item = shareItem;
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Its MenuItem is stored so the
        // refresh animation can expand and collapse its action view, and a spin asked for before
        // the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }// onCreateOptionsMenu

    /**
     * Loads the ad into the same content layout as onCreate, after the superclass's delayed-load
     * hook.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and the service reference dropped when the
        // activity is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }// onDestroy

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
            // The list position is saved before the playlist is rebuilt from resources.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // Share text, in order of preference: the service's now-playing title plus the URI of
            // a remote track, then the local current track's listening text, then the station
            // name.
            String nowPlayingText = "";
            if (audioService != null  &&  audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null  &&  audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                nowPlayingText = formatListeningText(playlist.getCurrentItem());
            }// if audioService != null
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, appId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        // Stop needs only the bound service and is reported handled even without it.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                handled = false;
            } else {
                handled = true;
            }
        }
        return handled;
    }// onOptionsItemSelected

    @Override
    protected void onPause() {
        super.onPause();
        // List position, player state and current track are saved on every pause so
        // refreshPlaylistAdapter can scroll back later.
        savePlaybackState();
        retainingConfig = false;
    }// onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {  /* fill out dialog items only if we're showing track info */
                if (this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // The title falls back to a placeholder; each other field is shown with
                        // its heading and divider only when non-empty, and all three are hidden
                        // otherwise.
                        String titleText2 = (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleText2);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the text;
                            // trackInfoScrollY is the value restored in onCreate, or 0 after
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }// trackInfoView != null
            }// if showingTrackInfo
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            // Starts the metadata fetch for the item chosen in the context menu, with a task
            // matched to where the audio lives: stream, bundled asset, or file on device or in the
            // cache. Every task reports through showTrackInfo, which removes this dialog.
            final AudioItem trackItem = this.gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose URI returned nothing last time is not queried again and gets
                    // empty track data at once.
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        this.gettingTrackItem = trackItem;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onTrackData(TrackData trackData) {
                                // null or the TrackData.empty() instance both mean the stream gave
                                // nothing.
                                if (trackData == null || trackData == TrackData.empty()) {
                                    /* remember the stream so we don't query it again */
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, trackData);
                            }// method onTrackData
                        };
                        StreamMetadataTask newTask = new StreamMetadataTask(listener);
                        metadataTask = newTask;
                        newTask.execute(new String[] { trackItem.uri });
                    } else {  // item was bad last time we looked
                        showTrackInfo(trackItem, TrackData.empty());
                    }
                } else {  // not a stream
                    this.gettingTrackItem = trackItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onTrackData(TrackData trackData) {
                            showTrackInfo(trackItem, trackData);
                        }// method onTrackData
                    };
                    if (trackItem.isAsset()) {  // check for local asset
                        AssetMetadataTask newTask = new AssetMetadataTask(listener);
                        metadataTask = newTask;
                        try {
                            String fromUri = trackItem.uri;
                            String folder = playlist.folder;
                            // Assets sit under the playlist folder when one is set: folder "music"
                            // and URI "a.mp3" give "music/a.mp3".
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fromUri : fromUri;
                            newTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            // An unreadable asset clears the fetch state and shows empty info,
                            // posted to the handler like a normal result.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackData.empty());
                                    }
                                });
                        }
                    } else {  // track is either saved on device or in cache
                        // Tracks that are neither streams nor assets are read as local files by
                        // URI.
                        LocalMetadataTask newTask = new LocalMetadataTask(listener);
                        metadataTask = newTask;
                        newTask.execute(new String[]{ trackItem.uri } );
                    }
                }// if trackItem is a stream / else
            } else {  // gettingTrackItem == null
                // With no item to query, the dialog is removed by a posted call, after this
                // preparation step has returned.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
            }// if gettingTrackItem != null / else
        }// if id
    }// onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* check the menu items that match the current shuffle and repeat modes */
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        // Check marks come from the stored preferences, which setPlaylistMode and setRepeatMode
        // write, so the menu matches the indicator icons.
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode playbackMode = getShuffleMode();
                int itemId = (playbackMode == Playlist.PlaylistMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem whichItem = subMenu.findItem(itemId);
                if (whichItem != null)
                    whichItem.setChecked(true);
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                case OFF: default:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                }// switch repeatMode
                MenuItem whichItem = subMenu.findItem(itemId);
                if (whichItem != null)
                    whichItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission codes 1, 2 and 3 equal REQUEST_CHECK_WRITE_SETTINGS_FOR_RINGTONE,
        // NOTIFICATION and ALARM, because setAsSoundWithPermission passes its own request code to
        // the storage permission request; a ringtone request, code 1, comes back as
        // PERMISSION_SET_RINGTONE.
        switch (requestCode) {
        case PERMISSION_SET_RINGTONE:  // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_SET_NOTIFICATION:  // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_SET_ALARM:  // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOfType(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every code, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the expandable path needs work: if the manager last finished an expansion, it is
        // run again; if it last saved, the file is reloaded with the one-day age limit. Other
        // statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio291857_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DEFAULT_PLAYLIST_AGE_SECS * 1000L);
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
        // retainingConfig marks a configuration-change retention; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here are the ones onCreate reads back.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no scroll value is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }// onSaveInstanceState

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind that is still in progress is not started twice. onStop
        // unbinds and clears them whether the bind completed or is still pending.
        if (!this.serviceBound  &&  !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed;
            // audioConnection fills audioService once the bind completes.
            Intent startIntent = new Intent("com.pelverel.lagupsssleman.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so each is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.lagupsssleman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The UI is drawn from whatever service reference exists now; with none yet it shows the
        // no-track state until onServiceConnected redraws.
        refreshPlayerUi();
    }// onStart

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            // While the manager is saving or expanding it writes the file itself; only otherwise
            // is the playlist saved here.
            boolean playlistIsDirty = !Audio291857_PlaylistManager.isSavingOrExpanding(this);
            if (playlistIsDirty) {
                savePlaylist();
            }
        }
        // The cache pass is cancelled so it does not touch the list after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether the bind finished or is still pending, then clears both flags so onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View caches are dropped so later calls look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }// onStop

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        // -1 means no vibrant color was found, and the control bar background is left unchanged; a
        // darkVibrantColor of -1 makes applyThemeColors fall back to the toolbar theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout; the R.id lookups throughout expect the views of audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }// method onItemClick

    /**
     * Each entry stores its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        // The ringtone entry also needs telephony and is left out on devices without it.
        boolean enableRingtoneMenu = this.ringtoneMenuEnabled && hasTelephony();
        if (playlist != null) {
            // An invalid position leaves the menu empty.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (enableRingtoneMenu) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }// method onCreateContextMenu

// PROTECTED METHODS

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio291857_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // The parent screen is reachable only when the shared ParentChecker accepts the "material"
        // theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

// METHODS USED BY THIS CLASS ONLY

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return ("Audio".toLowerCase() + "_" + "event");
    }

    /**
     * Builds the share sentence for one item. Title "Song", artist "A", no album, year "2001" give
     * "Song (A, 2001)", and a remote item adds a space and its URI. Without a title the URI alone
     * is used, with no remote check; with neither, an empty string is formatted.
     */
    private String formatListeningText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null  ||  trackTitle.length() == 0) {
                trackTitle = item.uri;
                if (trackTitle != null  &&  trackTitle.length() > 0) {
                    nowPlayingText = item.uri;
                }// if trackTitle
            } else {  // item.title != null  &&  item.title.length() > 0
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Details are joined with ", " in artist, album, year order, skipping empty parts,
                // so album "Al" and year "2001" alone give "Al, 2001".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {  // hasAlbum is false
                            if (hasYear) {
                                details += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details += year;
                            }
                        }
                    }
                    trackTitle += " (" + details + ")";
                }// if hasArtist or hasAlbum or hasYear
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.uri;
                }
                nowPlayingText = trackTitle;
            }// if trackTitle
        }// if item
        return getString(R.string.listening_to, nowPlayingText);
    }// method formatListeningText

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so a stream without a URI is never queried.
        return (url != null  &&  !url.equals(lastBadHtml));
    }

    private void showTrackInfo(final AudioItem item, final TrackData trackData) {
        // The fetch fields are cleared at once; the UI work is posted to the handler, created with
        // the activity, so it runs on the activity's thread whatever thread the task reports from.
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    String shoutcastText = "";
                    // For real data the title gains the song title after a blank line, and the
                    // shoutcast section lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (trackData != null && trackData != TrackData.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackData.getSongTitle().length() > 0)
                            trackInfoTitle += newline + newline + trackData.getSongTitle();
                        shoutcastText =
                            getString((trackData.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, trackData.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, trackData.bitrate);
                    } else {  // trackData == null || trackData == TrackData.empty()
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so their rows are hidden; the description
                    // comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }// method run
            });
        }// if handler != null
    }// method showTrackInfo

    /**
     * Hands newPlaylist to the service while keeping its playback position. If the service's
     * playlist equals the activity's, it is replaced as is; if it is the same playlist but not
     * equal, the current track is carried over first; if it is unrelated, nothing changes and the
     * service keeps it. With no service playlist the new one is set directly.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to the playlist field first, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    /* carry the current track over into the new playlist */
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it points at the item being played in
                    // the new list too. Otherwise the item is looked up in the new playlist, first
                    // as an item and then by URL. If neither finds it, the index stays -1 and the
                    // new playlist's current index is not changed.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list records the service's playback state, which savePlaybackState later
                // writes.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }// method adoptPlaylist

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL also resets
            // the drawable and tints it inactive.
            switch (mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL: default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }// method updateShuffleIcon

    /**
     * Applies a shuffle choice to the activity's playlist, the service's playlist, the indicator
     * and the preferences, then shows the toast if one is given; menu calls pass null and so show
     * none.
     */
    private void setPlaylistMode(Playlist.PlaylistMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                // Turning shuffle on reorders the local list at once and redraws it; turning it
                // off only changes the mode.
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity's
                // list, so a list already in the same order keeps it.
                if (playlist == null  ||
                        !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, newMode.name());
                // commit writes the value before returning, so getShuffleMode reads it straight
                // away.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }// method setPlaylistMode

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF and ALL_TRACKS share the plain repeat drawable and differ only in tint;
            // ONE_TRACK uses the repeat-one drawable with the active tint.
            switch (mode) {
            case OFF: default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }// method updateRepeatIcon

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // Same order as setPlaylistMode: service, local list, icon, preferences, then the optional
        // toast.
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }// method setRepeatMode

    /**
     * Second step of setting a sound: storage write permission. The request code and track index
     * are stored first so the answer, which arrives in onRequestPermissionsResult, knows what to
     * set. When the permission is already granted the sound is set at once and the pending fields
     * are cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            /* Should we show an explanation? */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android advises an explanation, a confirm dialog shows it; OK requests the
                // permission with the stored code, while Cancel or back clears the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    /* Request the permission and try again when the user responds */
                                    ActivityCompat.requestPermissions(Audio291857.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      permissionRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE: default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            /* No explanation needed; request the permission and try again when the user responds */
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
            return;
        }
        switch (requestCode) {
        case REQUEST_CHECK_WRITE_SETTINGS_FOR_RINGTONE:
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_CHECK_WRITE_SETTINGS_FOR_NOTIFICATION:
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_CHECK_WRITE_SETTINGS_FOR_ALARM:
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }// method setAsSoundWithPermission

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
     * reaches PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadPlaylistIntent =
            new Intent("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.action.LOAD", null, this, Audio291857_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME",
                                      FILENAME_PLAYLIST_JSON);
        loadPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards; the result returns as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent =
            new Intent("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio291857_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio291857/playlist_774842_495624_291857";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        // The manager's static current playlist is seeded, before the service starts, with a
        // playlist built without fromResources that carries the cache key, source, modes and
        // owner.
        Audio291857_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        expandPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291857_track_files);
        expandPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291857_track_titles);
        expandPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291857_track_descriptions);
        expandPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291857_track_types);
        expandPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME",
                                      FILENAME_PLAYLIST_JSON);
        expandPlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                      true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }// method expandPlaylist

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so repeated mode toggles update the same
            // toast.
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }// method showToast

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelButtonListener) {
        // Both buttons share positiveButtonListener, which tells them apart by its which argument;
        // cancelButtonListener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveButtonListener)
            .setNegativeButton(android.R.string.cancel, positiveButtonListener)
            .setOnCancelListener(cancelButtonListener)
            .create()
            .show();
    }// method showConfirmDialog

    /**
     * Tints the player controls. -1 means take the foreground color of the toolbar theme; if that
     * theme attribute is missing, activeColor keeps its previous value. inactiveColor starts equal
     * to activeColor and is replaced by the theme's inactive variant when the theme exists.
     */
    private void applyThemeColors(int newActiveColor) {
        if (newActiveColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            this.activeColor = newActiveColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), this.activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon later
        // tint them by mode.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }// method applyThemeColors

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this activity's playlist and Play shows in every other
        // case, so exactly one of the two is visible when both exist.
        boolean playingPlaylist = isPlaying  &&  isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }// if playButton
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }// if pauseButton
    }// method updatePlayPauseButtons

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * for ringtones a phone radio. The item, playlist folder and type are then handed to
     * SetRingtoneService.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null == playlist) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent =
                    new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {  // External storage is not mounted for writing
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }// method setRingtoneOfType

    private void setTotalTimeText(String timeString) {
        if (null == totalTimeView)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes position current in the local playlist; then, if the adapter has an item there and the
     * service exists, gives the playlist to the service and starts playback at that index. Without
     * the service nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumeRequested(false);
                Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView =
                    null;  /* null it out so we don't continue displaying the old one */
                // If the service is not bound, bindService with the play intent completes the
                // connection and onServiceConnected redraws; otherwise the UI is redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (null == currentTimeView)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; list position and current track use
     * getPreferences instead.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
    }

    private String getTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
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
            // Callers pass only the three RingtoneManager types.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }// switch ringtoneType
        return getString(resId);
    }// method getTypeLabel

    private void setTrackTitle(String title) {
        statusText = title;  /* remember the shown status text */
        // statusText is set even when the view is missing, because receivers compare it with the
        // no-track string and onSaveInstanceState stores it.
        if (null == trackTitleView)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current playlist, scrolls back to the saved row, then decides on autoplay, which
     * needs both a playlist and the service.
     */
    private void refreshPlaylistAdapter() {
        if (null == recyclerView) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291857));
        } else {  // recyclerView.getAdapter() != null
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        /* restore the position in the track list */
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        boolean playlistChanged = true;
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack wins: it plays when the service is stopped, or paused on
            // another playlist, and is consumed either way. AutoPlayTrack 3 with the service
            // paused on this same playlist plays nothing and resets to -1.
            if (autoPlayTrack >= 0) {
                playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (playlistChanged) playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Otherwise track 0 plays on first load under the same stopped-or-paused-elsewhere
                // rule; startPlayOnLoad is then cleared so this happens once.
                if (!startPlayOnLoad) return;
                if (audioService.isStopped()) {
                    playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistChanged) playTrackAt(0);
                }
            }// if autoPlayTrack >= 0
            startPlayOnLoad = false;
        }// if playlist != null && audioService != null
    }// method refreshPlaylistAdapter

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // Enum valueOf either returns a constant or throws, so the fallback below runs only
            // when getPlayerPrefs returns null; an unknown stored name throws.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }// getRepeatMode

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playbackMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // Same lookup as getRepeatMode, defaulting to SEQUENTIAL, with the same fallback only
            // for missing preferences.
            playbackMode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playbackMode == null) {
            if (playlist != null)
                playbackMode = playlist.playlistMode;
            else if (audioService != null)
                playbackMode = audioService.getPlaylistMode();
            else
                playbackMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playbackMode;
    }// getShuffleMode

    private void savePlaybackState() {
        if (null == layoutManager) return;
        // The first fully visible row is saved, or 0 when none is fully visible.
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = (firstVisibleIndex != RecyclerView.NO_POSITION) ?
            firstVisibleIndex : 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Player state and current index are written only when a playlist exists; the row
                // index is always written.
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }// if prefs
    }// method savePlaybackState

    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state; callers check isPlaying or getState for that.
     */
    private boolean isPlayingPlaylist() {
        boolean is = (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return is;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 no special grant is needed to write system settings, so the result is
        // true there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }// method canWriteSettings

    private boolean hasTelephony() {
        TelephonyManager phoneManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE counts
        // as absent.
        boolean hasTelephony = (phoneManager == null  ||
            phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }// method hasTelephony

    /**
     * First step of setting a sound: the pending request is stored, and OK opens the system
     * write-settings screen for this package, whose result returns to onActivityResult under
     * REQUEST_CHECK_WRITE_SETTINGS; Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            /* redirect to settings screen */
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pelverel.lagupsssleman"));
                            startActivityForResult(intent, REQUEST_CHECK_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE: default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }// method requestWriteSettingsPermission

    private void startRefreshAnimation() {
        boolean startSpinning = true;
        // With the menu item present its action view is expanded now; without it, refreshSpinning
        // stays true so onCreateOptionsMenu starts the animation once the menu exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startSpinning = false;
        }
        refreshSpinning = startSpinning;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing refreshSpinning also drops a spin that was still waiting for the menu.
        refreshSpinning = false;
    }

    /**
     * Redraws seek bar, times, title and play/pause state from the service, or resets them all
     * when the service is missing or on another playlist. The seek bar is looked up each time
     * because onStop drops the field.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null == seekBar) return;

        if (audioService != null  &&  isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet or it shows the
                // no-track text, so a title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getCurrentPosition();
                String positionText = "0:00";
                // -1 from the service means no position or duration yet; both then show 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    positionText = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(positionText);
                int totalTimeMsec = audioService.getDuration();
                String totalTimeString = "0:00";
                if (totalTimeMsec != -1) {
                    totalTimeString = TimeFormatter.format(totalTimeMsec);
                }
                setTotalTimeText(totalTimeString);
                // While playing, progressUpdater takes over and re-posts itself every 1000 ms.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {  // audioService not prepared
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service is on this playlist, so
                    // programmatic progress updates never feed back into seekTo.
                    if (fromUser  &&  audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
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
            // Not playing this playlist: the bar is disabled and everything shows zero and no
            // track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Update track item view
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }// method refreshPlayerUi

    /**
     * The intent carries only the file name; the playlist itself is placed in the manager's static
     * current playlist before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
            new Intent("com.pelverel.lagupsssleman.Audio291857.PlaylistManager.action.SAVE", null, this, Audio291857_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME",
                                    FILENAME_PLAYLIST_JSON);
        Audio291857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }// savePlaylist

    private void stopBlinking() {
        // Visibility is restored because the blinker may have left the current time hidden;
        // nothing happens while currentTimeView has not been looked up yet.
        if (blinker != null  &&  currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }// method stopBlinking

// MEMBER VARIABLES

    private static boolean initialFlag = true;
    /**
     * Shared across instances; isParentReachable asks it about the material theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no-track
     * string.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved only while the dialog is showing.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, non-null while a fetch is pending; saved as a
     * Parcelable so onCreate can tell a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task, cancelled from the wait dialog and from onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last stream that returned no data; volatile because the metadata listener writes
     * it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must load or expand.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh launch; cleared once a playlist and service have been checked for
     * autoplay.
     */
    private boolean startPlayOnLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A refresh spin asked for before the menu item existed.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * -1 until onCreate picks the default station id.
     */
    int appId = -1;
    private Playlist playlist;
    private AudioCacheController pendingProgress;
    /**
     * Request code and track index of a sound request waiting on a permission answer; -1 when none
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set by audioConnection; serviceBinding marks a bind in progress. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the unbind in onStop.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent, -1 when none; consumed by the first autoplay
     * check.
     */
    int autoPlayTrack = -1;

// MEMBER CONSTANTS

    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * One day: 24 * 60 * 60 = 86,400 seconds, multiplied by 1000 where used as a file age.
     */
    private static final int DEFAULT_PLAYLIST_AGE_SECS = 24 * 60 * 60;
    private static final String FILENAME_PLAYLIST_JSON =
        "Audio291857_playlist.json";
    /**
     * Name of the preferences file holding shuffle and repeat modes.
     */
    private static final String PLAYER_PREFS = "com.pelverel.lagupsssleman.AudioActivity";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    // Request codes
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Activity request code for the system write-settings screen.
     */
    private static final int REQUEST_CHECK_WRITE_SETTINGS = 50;

    /**
     * Also used as the storage permission request codes, so they equal PERMISSION_SET_RINGTONE,
     * NOTIFICATION and ALARM one for one.
     */
    private static final int REQUEST_CHECK_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int REQUEST_CHECK_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CHECK_WRITE_SETTINGS_FOR_ALARM = 3;

    // Preference keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in PLAYER_PREFS holding enum constant names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Saved instance state keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keys shared by onSaveInstanceState and onCreate; changing one loses that value across
     * recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Updates the seek bar and current time once, then re-posts itself every 1000 ms while the
     * service plays; pausing ends the chain and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position yet and shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }// if seekBar != null
            }// if audioService
        }// run
    };

    /**
     * Connection for the audio service binds made in onStart and playTrackAt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read through the binder's serviceReference. If get() yields null,
            // everything below that needs the service is skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService =
                (AudioService) binder.serviceReference.get();
            // The UI is redrawn straight away, then the paused-on-this-playlist case starts the
            // blinker.
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null  &&  audioService != null) {
                boolean playlistChanged = true;
                Playlist audioPlaylist = audioService.getPlaylist();
                // canAutoPlay is computed before the playlists are merged: autoplay may start when
                // the service is stopped, or paused on a different playlist, never while it is
                // playing.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioPlaylist));
                // A service already holding a non-empty, same playlist wins: its instance replaces
                // the local field so track index and state follow the service. A different
                // non-empty playlist is left alone; an empty or missing one is replaced by the
                // activity's.
                if (audioPlaylist != null  &&  audioPlaylist.size() != 0) {  // audio service has a playlist
                    playlistChanged = !playlist.isSamePlaylist(audioPlaylist);
                    if (!playlistChanged) {
                        playlist = audioPlaylist;
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);

                        // Now redisplay the playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioPlaylist);
                    }// if playlist changed
                } else {  // audio service does not have a playlist loaded
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                }
                // Autoplay follows the same rules as refreshPlaylistAdapter and also clears
                // startPlayOnLoad, so whichever of the two runs first consumes the request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else {
                    if (startPlayOnLoad) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        startPlayOnLoad = false;
                    }
                }
            }// if playlist != null && audioService != null
            // Icons reflect stored preferences once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at the shared cache file and merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService =
                (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeCache("Audio291857_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingProgress is dropped along with the connection.
            cacheServiceBound = false;
            pendingProgress = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible; stopBlinking ends it and
     * makes the time visible again.
     */
    private BlinkController blinker =
        new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

}
