/*
 * Player screen for one audio playlist: it binds to AudioService to drive playback and mirrors the
 * service's state into a seek bar, play/pause buttons, a title line and a RecyclerView of tracks.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved by Audio291838_PlaylistManager through intents, with results coming back as local
 * broadcasts to PlaylistManagerReceiver. Context-menu actions set ringtones through a
 * write-settings then storage permission chain, share a text line, show track metadata through two
 * managed dialogs, and send cache commands to AudioCacheService. Shuffle and repeat choices are
 * written to shared preferences and pushed into both the local and the service playlist. onCreate
 * builds the views and starts the playlist, onStart binds the service and registers the receivers,
 * and onStop undoes both.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverel.lagupsssleman.AudioService.PlaybackState;
import com.pelverel.lagupsssleman.CacheItem.CacheState;
import com.pelverel.lagupsssleman.Playlist.AdvanceReason;
import com.pelverel.lagupsssleman.Playlist.PlaylistMode;
import com.pelverel.lagupsssleman.Playlist.PlaylistSource;
import com.pelverel.lagupsssleman.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The player activity.
 */
public class Audio291838 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
    
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
    
    /**
     * Set only by onToolbarSwatchReady when it is given a primary colour other than -1, and then
     * painted behind the music controls container.
     */
    private int toolbarColor;
    /**
     * -1 means no station chosen; onCreate replaces it with the default station id, and the share
     * actions use it to name the station when no track text can be built.
     */
    private int stationNameId = -1;
    
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string so they overwrite only the placeholder or keep a real
     * title, and it is saved under "StatusText" so a recreated screen shows the same line.
     */
    private String statusText;
    
    /**
     * Comes from the binder in playerConnection and is null until the first bind completes;
     * onDestroy clears it. Every playback path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and unregistered and cleared in onStop; the null check in
     * onStart keeps one receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Set by cacheConnection; when audioCacheService is null, the cache actions fall back to
     * starting AudioCacheService with intents instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate, before onStart registers the three receivers through it, so it is never
     * null when they are registered or unregistered.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and restored by a posted
     * scrollTo once the dialog lays out; showTrackInfo resets it to 0 for every new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text behind dialog 2. fillTrackInfo fills them,
     * onPrepareDialog shows each non-empty one, and they are saved in the instance state so the
     * dialog can be rebuilt after a rotation without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem; // Item for which track info is pending (may be null)
    MetadataTask trackInfoTask; // Non-null while getting track info
    /**
     * Set from the first argument of a stream task's onError and compared with item URIs by
     * isNewHtml; saved under "LastBad7Html".
     */
    volatile String lastBadHtml; // Don't go online for bad metadata more than once
    
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays. When true the playlist
     * goes through the playlist manager service (load, expand, save, reload on restart); when
     * false it is built in place from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both the service and a playlist
     * consumes it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is being retained and set back to false in
     * onPause.
     */
    private boolean retainingConfig;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The refresh action from the options menu, or null when the menu is not built yet or the
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh progress request that could not be shown yet because refreshMenuItem was null;
     * onCreateOptionsMenu replays it once the item exists, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * The playlist this screen shows. It can be replaced by the manager's loaded copy or by the
     * service's own instance when both describe the same playlist, after which the screen and the
     * service share one object.
     */
    private Playlist playlist;
    
    private AudioCacheController boundServiceHandle;
    
    /**
     * View fields looked up lazily by their setters; onStop clears trackTitleView and seekBar so
     * the next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The two pending fields carry a ringtone request across the settings screen and permission
     * dialogs: the code is 1 for ringtone, 2 for notification and 3 for alarm, the index is the
     * playlist position, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so quick repeated toggles change its text instead of
     * queuing more toasts.
     */
    private Toast toast = null;
    
    /**
     * ARGB colours for the control icons, both starting as white with 0xdf alpha; applyThemeColor
     * recomputes them from the toolbar theme or a given text colour.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    
    /**
     * serviceBound is true after onServiceConnected, while serviceBinding is set as soon as
     * bindService is called; onStart checks both so it never binds twice, and onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context and options menu entries; each one is checked both when the menu is
     * built and again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Current phase of the blinking time text, flipped by progressBlinker on each tick.
     */
    private boolean blinkOn = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Track requested through the "AutoPlayTrack" start extra on a fresh launch, -1 when none; it
     * is cleared once either auto-play path handles it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291838_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Delegates to the shared parentCheck with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Builds a share line such as "Song (Artist, Album, 1999)" for an item, appends the URI of a
     * remote item, and uses only the URI when there is no title. A null item or one with neither
     * title nor URI gives an empty description, which is still passed through the listening_to
     * format string.
     */
    private String describeNowPlaying(AudioItem nowPlaying) {
        String description = "";
        
        if (nowPlaying != null) {
            if (nowPlaying.title != null && nowPlaying.title.length() > 0) {
                description = nowPlaying.title;
                
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;
                
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // The bracket is added only when at least one of artist, album and year is
                // present. Artist leads when present; without it the album leads; with neither,
                // the year stands alone. For title "Song", album "A" and year "1999" this yields
                // "Song (A, 1999)", and with only a year "2001" it yields "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    
                    if (hasArtist) {
                        description += artist;
                        
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            description += year;
                        }
                    } else {
                        description += album;
                        
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    
                    description += ")";
                }
                
                if (nowPlaying.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    
                    description += nowPlaying.uri;
                }
            } else {
                String url = nowPlaying.uri;
                
                if (url != null && url.length() > 0) {
                    description = nowPlaying.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, description);
    }
    
    /**
     * First step of the ringtone chain on systems that require a write-settings grant. It records
     * the request, asks for confirmation, and on OK opens the system screen for this package with
     * request code 50. onActivityResult then continues with the storage step using the recorded
     * values.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener, so the button id decides; only the
                    // positive button keeps the pending values, because onActivityResult needs
                    // them when the settings screen returns.
                    switch (which) {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            // The data URI names this package, so the settings screen opens
                            // directly on this app's toggle.
                            Intent settingsIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse(
                                    "package:com.pelverel.lagupsssleman"));
                            
                            startActivityForResult(settingsIntent, 50);
                            
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            
                            break;
                    }
                }
            } ;
        
        // Back or touching outside the dialog cancels it, which also drops the pending request.
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } ;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }
    
    /**
     * Storage step of the ringtone chain. When the storage permission is missing it either
     * explains first or asks at once, and the answer comes back in onRequestPermissionsResult with
     * the same request code. When the permission is already held it sets the sound immediately and
     * clears the pending values.
     */
    private void requestStorageAndSetRingtone(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    
                                    break;
                                case Dialog.BUTTON_POSITIVE:
                                    // Asks with pendingRequestCode, which was set to requestCode
                                    // above, so the result arrives under 1, 2 or 3 and maps to the
                                    // same sound type.
                                    ActivityCompat.requestPermissions(Audio291838.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            } , pendingRequestCode);
                                    
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    
                                    break;
                            }
                        }
                    } ;
                
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    } ;
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } ,
                        requestCode);
            }
        } else {
            // Request codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code
            // does nothing, yet the pending values are still cleared below.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    
                    break;
            }
            
            // The request finished synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Request 50 returns from the write-settings screen. The grant is checked again because the
     * user may have left it off; if it is now on and a request is pending, the chain continues
     * with the storage step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the transport and mode buttons on the controls bar. Play, pause and stop become
     * intents to the service; previous and next go to the service only when it is playing this
     * playlist, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this screen's playlist before playback starts, so
                        // it plays the list shown here; the track index is the current one, or 0
                        // when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                        
                        startService(playIntent);
                        
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                                
                        startService(pauseIntent);
                    }
                    
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        
                        startService(stopIntent);
                    }
                    
                    break;
                case R.id.prev:
                    // When the service is on another playlist, or none, only the local current
                    // index moves and the list is redrawn; no playback starts.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(AdvanceReason.MANUAL);
                            
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes, using the stored mode as the current one.
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlaylistMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each new mode.
                    RepeatMode repeatMode = getRepeatMode();
                    
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            
                            break;
                    }
                    
                    break;
            }
        }
    }
    
    /**
     * Negative indexes are ignored; any other index starts that track through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds the per-track context menu. Each entry's group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id carries the playlist index,
     * which onContextItemSelected reads back. An invalid index or a missing playlist leaves the
     * menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem menuItem = null;
        
        if (playlist != null && playlist.isValidIndex(index)) {
            menuItem = playlist.getItem(index);
            
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry is offered only on devices that report telephony.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context entry by group id, taking the playlist index from the item id. Groups 1
     * to 6 match the entries built above, and groups 11 to 19 carry cache and playback actions for
     * the indexed item. Handled groups return true even when their switch flag is off; unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        int group = item.getGroupId();
        
        switch (group) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Sound changes need both grants, so the write-settings step runs first when
                    // it is missing and then hands on to the storage step.
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(1, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, index);
                    }
                }
                
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(2, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, index);
                    }
                }
                
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(3, index);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, index);
                    }
                }
                
                break;
            // The share text comes from describeNowPlaying; when it is empty, a line naming the
            // station is used instead.
            case 4:
                if (shareMenuEnabled) {
                    String description = "";
                    Intent sendIntent = null;
                    
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(index);
                        
                        if (clickedItem != null) {
                            description = describeNowPlaying(clickedItem);
                            
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                    StationNames.getName(this, stationNameId));
                            }
                            
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);

                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                
                break;
            // Records the item and shows progress dialog 3; onPrepareDialog for that id starts the
            // metadata fetch, and the result replaces the progress dialog with dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    
                    if (clickedItem != null) {
                        clickedItem.type.isLiveStream();
                        
                        pendingTrackItem = clickedItem;
                        showDialog(3);
                    }
                }
                
                break;
            // Download then play, for cacheable items that are not live streams. A PendingIntent
            // that plays the track in AudioService is built, carrying the playlist id, the
            // manager's action prefix, the title and a nested load intent for the playlist file,
            // and it is handed to the cache service to fire when the download is ready.
            case 11:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    
                    if (clickedItem != null && clickedItem.isCacheable()
                            && !clickedItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps the system from matching it
                        // to an earlier PendingIntent with an equal intent.
                        int requestCode = IdGenerator.next();
                        
                        Playlist playingPlaylist = playlist;
                        String trackTitle = clickedItem.title;
                        
                        Intent playIntent = new Intent(
                                "com.pelverel.lagupsssleman.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                        
                        if (playingPlaylist != null) {
                            playIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID",
                                    playingPlaylist.id);
                        }
                        
                        playIntent.putExtra(
                                "com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio291838_PlaylistManager.getActionPrefix());
                        
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", trackTitle);
                        }
                        
                        Intent includeLoadIntent = Audio291838_PlaylistManager.createLoadIntent(
                                this, "Audio291838_playlist.json");
                        
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this, IdGenerator.next(), includeLoadIntent, 0);
                        
                        playIntent.putExtra(
                                "com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        
                        PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        
                        if (pendingPlayIntent != null) {
                            // Calls the cache service directly when bound; otherwise the same
                            // request goes as a DOWNLOAD intent whose extras carry the URI, the
                            // auto-play flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, true,
                                        pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.pelverel.lagupsssleman.extra.FROM_URI",
                                        clickedItem.uri);
                                downloadIntent.putExtra(
                                        "com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                
                                startService(downloadIntent);
                            }
                            
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                
                break;
            // Queues a download without auto-play, under the same cacheable and not-live
            // conditions as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    
                    if (clickedItem != null && clickedItem.isCacheable()
                            && !clickedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(clickedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.pelverel.lagupsssleman.extra.FROM_URI", clickedItem.uri);
                            downloadIntent.putExtra(
                                    "com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
                            
                            startService(downloadIntent);
                        }
                    }
                }
                
                break;
            // Cancelling works only when the cache service is bound; unlike the other cache
            // actions, there is no intent path for it.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem clickedItem = playlist.getItem(index);
                        
                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.uri);
                        }
                    }
                }
                
                break;
            case 14:
            case 15:
                playTrack(index);
                
                buildEventName();
                getActivityTitleForAnalytics();
                
                break;
            // Pause and stop act only when the indexed item is the current item of the playlist
            // the service is playing; the resume request flag is cleared first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }

                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        
                        startService(stopIntent);
                    }
                }
                
                break;
            // Restart from the beginning. For the current item of the playing playlist the service
            // seeks to 0; in both cases the stored progress in the cache service is reset to 0
            // when that service is bound, and the list is redrawn only if something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateAdapter = true;
                    }
                    
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
            // Deletes the cached file for the item, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(index);
                    
                    if (clickedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(clickedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.pelverel.lagupsssleman.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.pelverel.lagupsssleman.extra.FROM_URI", clickedItem.uri);
                            
                            startService(deleteIntent);
                        }
                    }
                }
                
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows the message if one is given.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service list is reshuffled only if its order differs from the local list. When
            // both are the same object the local shuffle above already changed it, hasSameOrder is
            // then true, and a second shuffle is avoided; with no local playlist the service list
            // is always shuffled.
            boolean shuffle = (mode == PlaylistMode.SHUFFLE) && (playlist != null ?
                    servicePlaylist.hasSameOrder(playlist) == false : true);

            if (shuffle) {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                // The name is stored and later read back with PlaylistMode.valueOf by
                // getPlaylistMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: service, local playlist, indicator, then
     * the mode name under "REPEAT_MODE" and an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Both buttons report to the same click listener, which tells them apart by the button id; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Shows exactly one of the play and pause buttons; pause is shown only when playing is true
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * statusText is recorded even when the title view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    // False for the html last reported as bad
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * False when the cache service is unbound or the name is empty; otherwise true only if a file
     * exists at the path the cache service gives for that name. CacheSyncTask calls this for every
     * tracked item.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return ("Audio").toLowerCase() + "_event";
    }
    
    /**
     * A missing telephony manager is treated as telephony present; only PHONE_TYPE_NONE counts as
     * no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                TELEPHONY_SERVICE);
        
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * On Android M and later the system grant decides; on earlier versions writing settings is
     * always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        
        return true;
    }
    
    /**
     * Maps the three RingtoneManager types to label strings and throws for any other type.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(labelResId);
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist carrying the cache key, source, modes and owner class is published first through
     * the manager's static setter; the EXPAND intent then names the arrays, the save file and the
     * save-after flag. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.pelverel.lagupsssleman.Audio291838.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio291838_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        expander.cacheKey = "Audio291838/playlist_774842_495624_291838";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Audio291838_PlaylistManager.setCurrentPlaylist(expander.build());
        
        playlistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio291838_track_files);
        playlistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio291838_track_titles);
        playlistIntent.putExtra(
                "com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio291838_track_descriptions);
        playlistIntent.putExtra(
                "com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio291838_track_types);
        playlistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME",
                "Audio291838_playlist.json");
        
        playlistIntent.putExtra(
                "com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(playlistIntent);

        // Shows refresh progress until the EXPANDED or ERROR broadcast hides it.
        showRefreshProgress();
    }
    
    /**
     * Reads the stored repeat mode, defaulting to OFF's name when nothing is stored. The fallback
     * chain (local playlist, then service, then OFF) runs only when the preferences object is
     * null; a stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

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
     * Same lookup for the playlist mode, defaulting to SEQUENTIAL; the same null-preferences
     * fallback chain and the same valueOf rule apply.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }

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
     * Stores list position and player state in this activity's own preferences, a file separate
     * from getPrefs. The first fully visible row is saved, or 0 when none is fully visible (-1);
     * refreshPlaylistAdapter scrolls back to it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (listIndex == -1) {
                listIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service holds the same playlist as this screen, as judged by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()));
    }
    
    /**
     * SEQUENTIAL resets the plain shuffle icon and tints it inactive; SHUFFLE keeps the current
     * drawable and tints it with the active colour.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color = 0;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    color = inactiveIconColor;

                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, OFF and ALL_TRACKS use the plain repeat icon, and
     * the tint is active for both repeating modes and inactive for OFF. In the ALL_TRACKS case the
     * setColorFilter after the switch replaces the primary colour set here.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color = 0;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    color = inactiveIconColor;

                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    color = activeIconColor;

                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));

                    color = activeIconColor;

                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service plays this
     * playlist and is prepared, the bar's maximum becomes the duration and its progress the
     * position, and a one-second update loop starts if playback is running. Otherwise everything
     * is reset to the idle state.
     */
    private void updateControls() { // may start progress timer
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is replaced only when there is no title view yet, no status text,
                    // or only the no_track placeholder, so a more specific title is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getCurrentPosition();
                    
                    // The service reports -1 when the position is unknown; the bar then shows 0
                    // and the text "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    // Starts the seekUpdater loop, which reposts itself every 1000 ms while the
                    // service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // A new listener replaces the old one on each call; a drag seeks the service only
                // while it plays this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                } );
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled at 0, play button shown, both times "0:00", the
                // placeholder title, blinking stopped, and the list redrawn so no row looks
                // active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeCurrentView();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Looks up the seek bar if it was cleared, then puts both the bar and the time text back to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
    }
    
    /**
     * Fills the dialog 2 strings from stream data. When trackData is present and is not the object
     * returned by TrackData.empty() (compared by reference), the song title goes two lines below
     * the item title, and the status, listener, peak, maximum and bitrate lines are joined by the
     * line separator. Artist, album and year are always cleared, so those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem metadataItem, TrackData trackData) {
        String newline = System.getProperty("line.separator");
        String st;
        
        if (trackData != null && trackData != TrackData.empty()) {
            if (trackData.getSongTitle().length() > 0) {
                trackInfoTitle = metadataItem.title + newline + newline + trackData.getSongTitle();
            } else {
                trackInfoTitle = metadataItem.title;
            }
            
            st = "";
            
            // online is a numeric flag: any non-zero value selects the online text.
            if (trackData.online != 0) {
                st += getString(R.string.metadata_status_online);
            } else {
                st += getString(R.string.metadata_status_offline);
            }
            
            st += newline;
            
            st += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackData.currentListeners),
                    Integer.valueOf(trackData.uniqueListeners));
            
            st += newline;
            
            st += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackData.peakListeners));
            
            st += newline;
            
            st += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackData.maxListeners));
            
            st += newline;
            
            st += getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate));
        } else {
            trackInfoTitle = metadataItem.title;
            st = "";
        }
        
        trackInfoShoutcast = st;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = metadataItem.description;
    }

    /**
     * Finishes a metadata request. The task and pending item are cleared first, so a later cancel
     * or state save does not act on a request that has already finished; the dialog swap is posted
     * so it runs on the main thread, replacing progress dialog 3 with dialog 2 at the top of its
     * scroll.
     */
    private void showTrackInfo(final AudioItem metadataItem, final TrackData trackData) {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(metadataItem, trackData);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    
                    isNewHtml(metadataItem.uri);
                }
            } );
        }
    }
    
    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service
     * holds a different playlist, the method returns and changes nothing; if it holds the same
     * playlist under another object, the current index is carried over when it can be found and
     * the player state is copied. The service then receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                Playlist.prepare();
                
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    
                    // Remapping is needed when the index is unset, or when it does not point at the
                    // item the service is actually on in the new list. Example: the service plays
                    // item X, and the new playlist holds X at index 2. Lookup by item, then by URL,
                    // gives 2, and that becomes the new current index. If both lookups miss, the
                    // index stays -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                // Copies the service's playing, paused or stopped state into the new list so it
                // matches what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    
    /**
     * Last step of the ringtone chain. External storage must be mounted, the index must name an
     * item, live streams are refused, and the ringtone type needs telephony. Only then are the
     * item, the playlist's asset folder and the type handed to SetRingtoneService; each failure
     * shows a toast instead.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem clickedItem = null;
                
                if (playlist.isValidIndex(index)) {
                    clickedItem = playlist.getItem(index);
                }
                
                if (clickedItem != null) {
                    if (clickedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        
                        intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM",
                                clickedItem);
                        intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a track. The local current index is set, the item is looked up through the adapter,
     * and with a bound service the playlist is handed over, the resume flag cleared and a play
     * intent sent. If the service is not bound yet it is bound with the same intent; otherwise the
     * controls refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeRequested(false);
            
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            
            playIntent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", trackIndex);
            
            startService(playIntent);
            
            // Clears the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            
            if (!serviceBound) {
                serviceBinding = true;
                // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is
                // not running.
                bindService(playIntent, playerConnection, 1);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes
     * controls, reconciles playlists and runs any pending auto-play. An empty service playlist
     * receives this screen's list; the same playlist means this screen adopts the service's
     * instance so both share state. A different playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            
            updateControls();
            
            // Paused playback on this playlist is shown by a blinking time.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Evaluated before the playlists are reconciled, because the adoption below
                // changes the result of isSamePlaylist. Auto-play is allowed when the service is
                // stopped, or paused on another playlist, so playing audio is never interrupted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false); // setPlaylist shouldn't start
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false); // setPlaylist shouldn't start

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the start intent takes priority over the default first
                // track. Both requests are cleared whether or not playback started, so they never
                // fire twice.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            
            updateModeIndicators();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: once bound it selects the shared cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio291838_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            boundServiceHandle = null;
        }
    };

    /**
     * Flips the current-time text between visible and invisible on each tick of the blink
     * controller; showTimeCurrentView stops it and leaves the text visible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * One-second progress loop. It reposts itself only while the service is playing, and it ends
     * when the service stops or onStop clears seekBar. A position of -1 is passed to setProgress,
     * which clamps it to the bar's minimum.
     */
    private Runnable seekUpdater = new Runnable() {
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
                    
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Receives the service's local broadcasts and updates the controls, but only while the service
     * plays this playlist; every other broadcast is dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
                intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                
                // The extra holds an enum constant name, and valueOf turns it back into the state.
                PlaybackState state = PlaybackState.valueOf(stateName);
                
                switch (state) {
                    // Paused keeps the pause button hidden and blinks the time; Preparing shows
                    // the new title and zeros; Stopped resets progress and blanks a real title;
                    // Playing runs a full updateControls.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        showTimeCurrentView();
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTimeText("0:00");
                        
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeCurrentView();
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeCurrentView();
                        
                        break;
                }
                
                // Any state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
                
                // An empty text becomes the no_track placeholder. A real text received while the
                // service is stopped blanks the title instead, unless the title is already the
                // placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                        getString(R.string.no_track))) {
                                
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                
                setTrackTitle(nowPlayingText);
            } else if ("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
                
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    /**
     * Registered by no code here and reacts to nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // do nothing
        }
    }
    
    /**
     * Both ringtone result broadcasts are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }
    
    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist with the stored modes, sync it with the service and refresh the list;
     * LOADED also saves it back and refreshes the controls. NOT_LOADED triggers an expansion, and
     * of the errors only a failed expansion hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the old local list. It is true when the service has no list or had
                // this screen's list.
                boolean updatePlaylist = (audioService != null && (audioService.
                        getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist readPlaylist = Audio291838_PlaylistManager.getCurrentPlaylist();
                
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Syncing comes before refreshPlaylistAdapter, because the refresh may start
                    // auto-play from the service's state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();
                    
                    // Writes the loaded playlist back through the manager's SAVE action.
                    savePlaylist();
                    
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    
                    updateControls();
                    
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updatePlaylist = (audioService != null && (audioService.
                        getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();
                Playlist readPlaylist = Audio291838_PlaylistManager.getCurrentPlaylist();
                
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();
                    
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                
                hideRefreshProgress();
            } else if ("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // do nothing
            } else if ("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra(
                        "com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS");
                
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, distinct from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.pelverel.lagupsssleman" + ".AudioActivity", MODE_PRIVATE);
        return prefs;
    }
    
    /**
     * The playlist is published through the manager's static setter before the SAVE intent is
     * sent, because the manager saves that published list under the given file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.pelverel.lagupsssleman.Audio291838.PlaylistManager.action.SAVE", null, this,
                Audio291838_PlaylistManager.class);
        
        playlistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME",
                "Audio291838_playlist.json");
        
        Audio291838_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(playlistIntent);
    }
    
    /**
     * Shows the current playlist in the list. The adapter is created on first use, with this
     * activity as both item and menu listener, and afterwards only receives the new playlist; the
     * list then scrolls to the position saved by savePlaylistState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio291838));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The same autoplay request, handled when the playlist arrives after the service.
            // Playback starts only if the service is stopped, or if it is paused on a different
            // playlist; a playing service is never interrupted. Either way the request is cleared, so it never fires twice.
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (audioService.isStopped()) {
                            playTrack(autoPlayTrack);
                        } else if (audioService.isPaused() && !playlistsMatch) {
                            playTrack(autoPlayTrack);
                        }

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        int autoPlayIndex = 0;

                        if (audioService.isStopped()) {
                            playTrack(autoPlayIndex);
                        } else if (audioService.isPaused() && !playlistsMatch) {
                            playTrack(autoPlayIndex);
                        }

                        autoPlayPending = false;
                    }
                }
            }
        }
    }
    
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }
    
    private void showTimeCurrentView() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the options menu. Share is shown as an action when there is room, or removed when
     * shareInActionBar is off; refresh is kept only for expandable playlists, and a progress
     * request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Repeat entries are unhandled without a playlist; shuffle entries
     * apply the mode yet still pass the item to the superclass, and all unhandled items go there
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                
                buildEventName();
                getActivityTitleForAnalytics();
                
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                
                break;
            case R.id.share:
                String description = "";

                // A prepared service supplies the now-playing text, unless it is empty or the
                // placeholder, and the URI of a remote current item; otherwise the local current
                // item is described, and the station name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem station = audioService.getCurrentItem();

                    if (station != null && station.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += station.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeNowPlaying(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        StationNames.getName(this, stationNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                
                startActivity(sendIntent);
                
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                
                handled = false; // let super handle it
                
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                
                handled = false; // let super handle it
                
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    
                    startService(stopIntent);
                }
                
                break;
            default:
                handled = false;
                
                break;
        }
        
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }
    
    /**
     * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
     * is shown; repeat entries default to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            
            if (submenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int itemId = mode == PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        submenuItem = menu.findItem(R.id.repeat_mode);
        
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                MenuItem item;
                
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                
                item = submenu.findItem(itemId);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Permission answers for request codes 1, 2 and 3 set the matching sound for pendingTrackIndex
     * when granted; other codes go to the superclass. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Builds the screen: inflates the controls stub, wires the buttons, restores dialog and title
     * state, reads the auto-play request, then starts the playlist. An expandable playlist is
     * loaded through the manager unless a load is already running; otherwise it is built from
     * resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio291838_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            // NO_ID for the inflated id lets the inflated layout keep its own ids, so
            // R.id.music_controls and the button ids resolve in the inflated views.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View stubView = musicControls.inflate();

            if (stubView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = StationNames.getDefaultStationId(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            // A fetch that was still pending when the screen was saved makes the restored screen
            // show track info again.
            if (pendingTrackItem != null) {
                showTrackInfo = true;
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

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        boolean fromService = false;

        if (startIntent != null) {
            if (savedInstanceState == null) {
                // The auto-play track is read only on a fresh creation, so a rotation does not
                // replay it.
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            }

            fromService = startIntent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification returns to running playback, so it never asks for the
        // default auto-play.
        autoPlayPending = (savedInstanceState == null && !fromService);
        
        if (!Audio291838_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio291838_track_types, R.array.Audio291838_track_files);
            
            if (playlistIsExpandable) {
                needRefreshAction = true;
                
                // A one-day maximum age (86,400,000 ms) is the usual case; 0 is passed when track
                // info is being shown or restored.
                loadPlaylist((showingTrackInfo || showTrackInfo) ?
                                0 : TimeUnit.DAYS.toMillis(1));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio291838/playlist_774842_495624_291838";
                
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio291838_track_files,
                        R.array.Audio291838_track_titles, R.array.Audio291838_track_descriptions,
                        R.array.Audio291838_track_types);
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.playlistMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                
                playlist = trackExpander.build();
                
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio291838_track_types, R.array.Audio291838_track_files);
                
                needRefreshAction = playlistIsExpandable;
            }
            
            if (Audio291838_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }
    
    /**
     * Builds the managed dialogs: 2 is the track info view, whose OK and cancel clear
     * showingTrackInfo, and 3 is the indeterminate progress dialog shown while metadata is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                } ).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes dialog 3, so the next
                        // showDialog(3) creates it again and runs onPrepareDialog for a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                } );
                
                return progressDialog;
        }
        
        return super.onCreateDialog(id);
    }
    
    /**
     * Fills dialog 2 from the stored strings, or starts the metadata fetch for dialog 3. In dialog
     * 2 each of the artist, album, year, stream and description sections shows its heading,
     * divider line and text only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text;
                        
                        text = (TextView)trackInfoView.findViewById(R.id.title_text);
                        
                        if (text != null) {
                            // An empty title falls back to the track_has_no_title string.
                            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView description =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                        R.id.scrollview);
                                
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the dialog lays out its
                                    // content.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    } );
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                
                break;
            // A live stream is queried through StreamMetadataTask unless its URI matches the last
            // bad result, in which case empty info shows at once. Assets are read through a file
            // descriptor, and any other item through LocalMetadataTask; all results go to
            // showTrackInfo.
            case 3:
                final AudioItem metadataItem = pendingTrackItem;
                
                if (metadataItem != null) {
                    if (metadataItem.type.isLiveStream()) {
                        if (isNewHtml(metadataItem.uri)) {
                            pendingTrackItem = metadataItem;
                            
                            StreamMetadataTask streamTask = new StreamMetadataTask(
                                    new StreamMetadataTask.Callback() {
                                
                                @Override
                                public void onTrackData(TrackData trackData) {
                                    showTrackInfo(metadataItem, trackData);
                                }
                                
                                @Override
                                public void onError(String invalidHtml, int code) {
                                    // Only bad html (-1) or a refused page (-3) is remembered. A
                                    // stream that did not answer (-2) is asked again next time.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = invalidHtml;
                                    }
                                }
                            } );
                            
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { metadataItem.uri });
                        } else {
                            // don't retry bad html
                            
                            showTrackInfo(metadataItem, TrackData.empty());
                        }
                    } else {
                        pendingTrackItem = metadataItem;
                        
                        MetadataTask.Listener fileListener =
                                new MetadataTask.Listener() {
                                    
                            @Override
                            public void onTrackData(TrackData trackData) {
                                showTrackInfo(metadataItem, trackData);
                            }
                            
                        };
                        
                        if (metadataItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(fileListener);
                            
                            trackInfoTask = task;
                            
                            try {
                                String path = metadataItem.uri;
                                
                                String folder = playlist.folder;
                                
                                // A non-empty asset folder is prefixed, so folder "music" and URI
                                // "a.mp3" give the asset path "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { assetFd });
                            } catch (IOException e) {
                                // When the asset cannot be opened the request is cleared and empty
                                // info is shown, so the progress dialog does not stay on screen.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(metadataItem, TrackData.empty());
                                        }
                                    } );
                                }
                            }
                        } else {
                            LocalMetadataTask localMetadataTask =
                                    new LocalMetadataTask(fileListener);
                            
                            trackInfoTask = localMetadataTask;
                            localMetadataTask.execute(new String[] { metadataItem.uri });
                        }
                    }
                } else {
                    // With no pending item the posted removeDialog dismisses the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        } );
                    }
                }
                
                break;
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaylistState();
        
        retainingConfig = false;
    }
    
    /**
     * Saves the state onCreate restores: the pending metadata item, the last bad value, the dialog
     * strings and visibility, the refresh flags, the expandable flag and the status text. The key
     * names must match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                
                if (scrollView != null) {
                    // The scroll position is read from the live view only while the dialog is
                    // showing; otherwise nothing is saved and onCreate falls back to 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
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
     * On return to an expandable playlist, the manager's stored status decides: EXPANDED triggers
     * a new expansion, SAVED a reload with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.reset();
            
            PlaylistStatus playlistState = Audio291838_PlaylistManager.readStatus(
                    this);
            
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }
    
    /**
     * Binds the service if no bind is active, registers the three local receivers with filters for
     * the actions they handle, then syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent serviceIntent = new Intent("com.pelverel.lagupsssleman.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
            
            // Flag 1 is Context.BIND_AUTO_CREATE.
            bindService(serviceIntent, playerConnection, 1);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.pelverel.lagupsssleman.broadcast.STATE_CHANGED");
            
            audioFilter.addAction("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelverel.lagupsssleman.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");
            
            ringtoneFilter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelverel.lagupsssleman.Audio291838.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        
        updateControls();
    }
    
    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds the service, unregisters the receivers, drops the cached views and
     * collapses the refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistIsExpandable) {
            if (!Audio291838_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    /**
     * Cancels a running metadata task so its callback finds no pending item after the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Expands the refresh action view when the menu item exists and clears the flag; otherwise the
     * flag stays set for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        refreshProgressShown = true;
        
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            
            refreshProgressShown = false;
        }
    }
    
    private void hideRefreshProgress() {
        refreshProgressShown = false;
        
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }
    
    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds;
     * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent(
                "com.pelverel.lagupsssleman.Audio291838.PlaylistManager.action.LOAD", null, this,
                Audio291838_PlaylistManager.class);
        
        playlistIntent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME",
                "Audio291838_playlist.json");
        playlistIntent.putExtra(
                "com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(playlistIntent);
    }
    
    /**
     * A primary colour of -1 leaves the controls background unchanged; the text colour is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsContainer =
                    (LinearLayout)findViewById(R.id.music_controls);

            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColor(textColor);
    }

    /**
     * With no colour given, the active colour comes from the toolbar theme's foreground, and stays
     * as before if that theme is not found. The inactive colour is derived from the active one
     * through the same theme. Transport buttons and time texts get the active colour; shuffle and
     * repeat start inactive until their indicators update.
     */
    private void applyThemeColor(int textColor) {
        // Apply the given text color, or the toolbar theme's primary color if none is given

        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeId));
                activeIconColor = textColor;
            }
        } else {
            activeIconColor = textColor;
        }

        inactiveIconColor = activeIconColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrapTheme(this, toolbarThemeId), activeIconColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);

        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(activeIconColor);
        }

        ImageView previousButton = (ImageView)findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);

        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeIconColor);
        }
    }
    
    /**
     * Background pass that reconciles cache records with files on disk and with playback. Records
     * flagged cached lose the flag when caching is off or the file is gone, and DOWNLOADED records
     * become cached or go back to NONE. With a bound service, queued items are queued again when
     * auto-download is on and play states are corrected. It returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio291838 activity;
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // active item; isActiveItem then takes effect only together with
                    // isPlayingCurrent.
                    AudioItem activeItem = isPlayingCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int size = activity.playlist.size();
                    
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String id = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                                if (cacheItem.cached) {
                                    // If the file is flagged as cached but does not exist, clear
                                    //   the cache flag
                                    if (!(keepCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(id, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id,
                                                CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState newDownloadState = cacheItem.state;

                                if (autoDownload && newDownloadState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((newDownloadState == CacheState.PLAYING ||
                                        newDownloadState == CacheState.STREAMING) &&
                                        (!isPlayingCurrent || !isActiveItem)) {

                                    activity.audioCacheService.setItemStatus(id,
                                            CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The active item is marked STREAMING or PLAYING while the service
                            // plays it, or PAUSED while it is paused.
                            if (isPlayingCurrent && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(id,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id,
                                                CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(id,
                                            CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cache flags are reconciled, and any record
                    // changed here sets the result.
                    int size = activity.playlist.size();
                    
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            String id = item.uri;
                            
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                
                                if (cacheItem.cached) {
                                    if (keepCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    
                                    activity.audioCacheService.setItemCached(id, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    
                                    if (keepCache
                                            && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id,
                                                CacheState.NONE);
                                    }
                                }
                                
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            
            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // The Boolean built in doInBackground decides whether the list is redrawn; a cancelled
            // task never redraws it.
            boolean notify = ((Boolean)result).booleanValue();
            
            if (!isCancelled() && notify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
