/*
 * Runs an audio playlist screen: it shows the tracks in a list with a control bar, drives a bound
 * playback service through intents, and follows that service through local broadcasts. onStart
 * binds the playback service and registers three local receivers, and onStop unbinds it and
 * unregisters them. The playlist is either built at once from resource arrays or, when it is
 * expandable, requested from a separate playlist manager service, whose broadcasts replace the
 * activity's list and push it into the playback service. Shuffle and repeat modes are kept in
 * shared preferences and copied into the activity's list and the service's list. A context menu on
 * each row sets the track as a phone sound (write-settings permission first, then storage
 * permission), shares it, fetches track info in the background, and starts or cancels cache
 * downloads.
 */
package com.pelverel.lagupsssleman;

import android.Manifest;
import android.annotation.SuppressLint;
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

import java.io.File;
import java.io.IOException;

/**
 * Click handling for the control bar and the adapter callbacks share one object: PlaylistAdapter
 * calls onItemClick and onCreateContextMenu with a row position, and onClick dispatches on the
 * clicked view's id.
 */
public class Audio291834 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the row position as its item id, and onContextItemSelected switches on the group to pick
     * the action; group 15 is handled like CONTEXT_GROUP_PLAY_TRACK.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_DELETE_CACHE = 19;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_GROUP_RESTART_TRACK = 18;
    /**
     * Permission request codes. They are also stored in pendingPermissionCode, and
     * setSoundWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * the sound flow.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids for Activity's managed dialogs. The progress dialog's onPrepareDialog starts the
     * metadata fetch, and showTrackInfo later removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so an open or loading track
     * info dialog, the refresh spinner state and the status line survive recreation.
     */
    private static final String STATE_GETTING_TRACK_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Preference keys holding enum names of the repeat and playlist modes; getRepeatMode and
     * getShuffleMode read them, and setRepeatMode and setPlaylistMode write them.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean defaultEnabled = true;
    /**
     * Static checker shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station yet; onCreate replaces it with the default station id, whose name is the
     * fallback share text.
     */
    int stationId = -1;

    /**
     * Hold the chosen sound type and row across the asynchronous permission prompts; -1 means
     * nothing is pending. Every path that finishes or abandons a request sets both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set from the binder in audioConnection; it stays null until the connection is made and is
     * cleared in onDestroy, so most callers check it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice; onStop clears both
     * flags together when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Read from preferences in onStart; the intents and service fields in this class pass player
     * type 0 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set only by cacheConnection. While it is null, cache actions fall back to starting the cache
     * service with an explicit intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cached view lookups. onStop nulls trackTitleView and seekBar so hidden views are not
     * updated, and the setter helpers find them again when needed.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null checks keep a second
     * onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list on screen. It is replaced as a whole when the playlist manager broadcasts a loaded
     * or expanded list.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Each flag decides both whether its context menu entry is added and whether a selection of
     * that entry is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    /**
     * True when the track arrays must be expanded by the playlist manager; this turns on saving in
     * onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * refreshItem is the toolbar refresh action, or null while the menu lacks it.
     * startProgressWhenReady records that its spinner must start once the item exists.
     * needRefreshAction decides whether the item is kept in the menu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Each blinker tick flips the current-time view between visible and invisible while playback
     * is paused; stopTitleBlink stops the ticks and makes the view visible again.
     */
    private boolean titleBlinkOn = false;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * One toast is reused, so quick mode changes replace the shown message instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Track info state. trackInfoView is the inflated dialog content, gettingTrackItem is the item
     * being fetched, pendingTask is the running fetch (kept so it can be cancelled), and the
     * trackInfo strings are what the dialog shows.
     */
    View trackInfoView;
    AudioItem gettingTrackItem;
    MetadataTask pendingTask;
    /**
     * Compared with a stream uri in hasNewHtml and restored from saved state; a live stream whose
     * uri equals this value is shown without a metadata request.
     */
    volatile String lastBadHtml;
    /**
     * Created on the main thread with the activity; fetch callbacks and errors post their dialog
     * changes through it.
     */
    private final Handler uiHandler = new Handler();
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingLoader;

    /**
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private boolean initialAutoPlay; // Start playing (first item) automatically when starting activity
    private int autoPlayTrackIndex = -1; // Start playing track automatically when starting activity
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * ARGB tints applied with SRC_IN. Both start as the same translucent white, and
     * applyToolbarColors recomputes them from the toolbar theme or the swatch text color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * Connection callback: stores the service, refreshes the control bar, reconciles the two
     * playlists, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the later null checks cover a
            // reference that is already gone.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs after audioService is set, because refreshPlayerUi shows the no-track state
            // when the service is missing.
            refreshPlayerUi();

            // Start blinking the time if the current playlist is paused in the service
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist current = audioService.getPlaylist();
                // Computed before the playlists are reconciled below: auto-play is allowed when
                // the service is stopped, or paused on a different playlist. Example: the service
                // is paused on this same list, so canAutoPlay is false and the user's paused
                // session is kept.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(current));
                // Three cases: the service has no tracks, so it receives ours; it plays a list
                // with the same id, so we adopt its instance and keep its current index and state;
                // it plays another non-empty list, so both stay as they are.
                if (current == null || current.size() == 0) {
                    // Pass current playlist to service to fix empty (not loaded) service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.isSamePlaylist(current)) {
                    // If the same playlist (id) is running in the service, update our playlist
                    playlist = current;
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }

                // An index from the intent takes priority over initialAutoPlay. Both are consumed
                // even when canAutoPlay is false, so auto-play is tried at most once per creation.
                if (autoPlayTrackIndex >= 0) {
                    // Auto-start specified track
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    initialAutoPlay = false;
                }
                else if (initialAutoPlay) {
                    // Auto-start first track
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    initialAutoPlay = false;
                }
            }

            // Update shuffle and repeat mode indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache data file as active, then merges this screen's own cache
            // file into it.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeCache("Audio291834_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Self-rescheduling ticker that updates the seek bar and time label once a second. It reposts
     * itself only while the service is playing, so it ends on pause or stop, and refreshPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            String cur = "0:00";
            int position = audioService.getCurrentPosition(); // -1 if there is no position
            if (position != -1) {
                seekBar.setProgress(position);
                cur = TimeFormatter.format(position);
            }
            else {
                // ProgressBar clamps a negative progress to 0, so position -1 shows an empty bar
                // and the label stays at "0:00".
                seekBar.setProgress(position);
            }
            setCurrentTimeText(cur);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names from a resource array, used by the base activity for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio291834_activity_title);
    }

    /**
     * Evaluates to "audio_event": the constant "Audio" is lower-cased and the suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a localized label for toasts. Any other type throws, so
     * callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds share text as "title (artist, album, year) uri" inside the listening_to string.
     * Example: title "Song", no artist, album "A", year "1999", remote uri u gives "Song (A, 1999)
     * u". An item without a title contributes only its uri; a null item gives empty text, which is
     * still passed to the format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                text = item.title;

                // Append artist, album and year if any
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one field is present; fields keep
                // the order artist, album, year and are joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // For remote items the uri is appended after a space, so the share also tells
                // where the stream is.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device that reports
     * PHONE_TYPE_NONE counts as without. This hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores dialog state, decides
     * about auto-play, then builds the playlist or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title (in toolbar)
        setToolbarTitle(R.string.Audio291834_activity_title);

        // The control bar is inflated from a ViewStub; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control's clicks go to onClick, which tells them apart by view id.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up playlist RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when contents change, which
        // happens on the many notifyDataSetChanged calls here.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // This local shadows the field. The field receives the saved flag, while the local also
        // turns true when a fetch was in progress; both feed the maxAge choice below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Check if track info dialog was showing
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            // Check if track info is currently loading
            gettingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_ITEM);
            if (gettingTrackItem != null) {
                showingTrackInfo = true;
            }

            // Keep showing track info even after orientation change
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Shows the last status line again before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Auto-start code
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Track index to auto-start, if passed in the intent
            if (savedInstanceState == null) {
                // Read only on a fresh start, so a rotation does not trigger the auto-play a
                // second time.
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }

            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only start playing first track on a fresh activity creation (not when restoring state or coming from a notification)
        initialAutoPlay = savedInstanceState == null && !startedFromNotification;

        // If the manager is already loading or expanding (for example after a rotation), no new
        // request is sent; the spinner is restored instead.
        if (!Audio291834_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio291834_track_types, R.array.Audio291834_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day, the largest age of a saved playlist that may be reused;
                // when a track info dialog is shown or being fetched, maxAge 0 is passed instead.
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same cache key that expandPlaylist sets.
                expander.cacheKey = "Audio291834/playlist_774842_495624_291834";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio291834_track_files, R.array.Audio291834_track_titles, R.array.Audio291834_track_descriptions, R.array.Audio291834_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playlistMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        else {
            // On recreation these flags came from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio291834_track_types, R.array.Audio291834_track_files);
                needRefreshAction = playlistExpandable; // Set refresh playlist action visible
            }
            if (Audio291834_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color player controls
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds the playback service, registers the receivers, then refreshes
     * the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type extra travel with the bind; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.pelverel.lagupsssleman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive messages from audio service
        if (audioServiceReceiver == null) {
            // Local broadcasts reach only receivers registered with this process's
            // LocalBroadcastManager.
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

        // Receive messages from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelverel.lagupsssleman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receive messages from PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI based on current state of AudioService
        refreshPlayerUi();
    }

    /**
     * Returning from stopped: an expandable list re-syncs with what the manager did while the
     * screen was hidden. An EXPANDED status starts a new expansion, a SAVED status reloads the
     * file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Audio291834_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load playlist from file to get any changes
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
     * Saves the list scroll position and playback state whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position and playlist state
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless an expansion is running; expandPlaylist asks the manager to
        // save after expanding.
        if (playlistExpandable && !Audio291834_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop receiving messages from AudioService
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving messages from SetRingtoneService
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving messages from PlaylistManager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Avoid updating UI while hidden
        trackTitleView = null;
        seekBar = null;

        // Clear Refresh ActionButton animation
        stopRefreshAnimation();
    }

    /**
     * Inflates the options menu, shows or removes the share and refresh actions, then lets the
     * base class finish.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Passed with the inflater to the base class overload.
        final boolean returnValue = false;
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action is needed; a spinner that
        // startRefreshAnimation deferred before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, returnValue);
    }

    /**
     * Repeat items count as handled only when a playlist exists; shuffle items change the mode but
     * are still passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Saves the scroll position, then requests a fresh expansion; the manager's
            // PLAYLIST_EXPANDED broadcast replaces the list and stops the spinner.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                handled = true;

                // Share text, in order of preference: the service's now-playing text (unless it is
                // the no-track placeholder) plus the uri of a remote item; else a description of
                // the list's current item; else the station name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = describeTrack(item);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;
            }
            case R.id.stop:
                handled = true;
                if(audioService != null) {
                    // Stopping is sent to the service as a started-service intent with its stop
                    // action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Always shows the no-current-track message.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
                break;
        }

        // Unhandled ids go to the base class; handled ones return true.
        if (!handled) {
            return super.onOptionsItemSelected(menuItem) || handled;
        }
        return true;
    }

    /**
     * Activity calls this once per id; removeDialog in the cancel listener and in showTrackInfo
     * makes the next showDialog build a new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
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

                return alertDialog;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel pending task (if any) when dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the fields from the
     * trackInfo strings; for the progress dialog it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the info state was cleared or the view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows a placeholder.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional field has a heading, a divider line and a text; all three are
                // shown with the text or all three hidden. Album, year, shoutcast and description
                // below follow the same pattern.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll back to the last saved position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Picks the fetch by item kind: a live stream gets stream metadata unless its uri
            // equals lastBadHtml; an asset is read through its file descriptor; anything else is
            // read as a local file. Each task is stored in pendingTask so it can be cancelled.
            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackItem != null) {
                    if (gettingTrackItem.type.isLiveStream()) {
                        // When the uri equals lastBadHtml no request is made, and the dialog is
                        // shown with TrackData.empty(), meaning title and description only.
                        boolean hasNewHtml = hasNewHtml(gettingTrackItem.uri);
                        if (hasNewHtml) {
                            final AudioItem item = gettingTrackItem;

                            gettingTrackItem = item;
                            StreamCallback callback = new StreamCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(gettingTrackItem, TrackData.empty());
                        }
                    }
                    else if (gettingTrackItem.isAsset()) {
                        final AudioItem item = gettingTrackItem;
                        gettingTrackItem = item;
                        LocalCallback callback = new LocalCallback(this, item);
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            task.execute(descriptor);
                        }
                        catch (IOException e) {
                            // error getting file descriptor from assets
                            e.printStackTrace();

                            pendingTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        final AudioItem item = gettingTrackItem;
                        gettingTrackItem = item;
                        LocalCallback callback = new LocalCallback(this, item);
                        LocalMetadataTask task = new LocalMetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
                else {
                    // Shown without an item, the dialog posts a runnable that reports the missing
                    // item.
                    if (uiHandler != null) {
                        uiHandler.post(new MissingItemRunnable(this));
                    }
                }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Repeat
     * starts from the OFF id, and ALL_TRACKS or ONE_TRACK replace it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;

                final Playlist.PlaylistMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;

                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that the configuration is being retained; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, the fetch in progress, the refresh spinner and the status line
     * for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_ITEM, gettingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml); // null is OK

        // Preserve shown dialogs
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is shown, and is also copied into the
        // field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrolly = scrollView.getScrollY();
                trackInfoScrollY = scrolly;
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, scrolly);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // To start progress when action is ready again (if action exists)
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Cancels any fetch so its callback does not act on a destroyed activity, and drops the
     * service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called by the fetch callbacks. It clears the fetch state at once, then on the main thread
     * replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackData trackData) {
        pendingTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    String title;
                    // TrackData.empty() is compared by identity; such data means no stream
                    // metadata, so only the item title is used.
                    if (trackData == null || trackData == TrackData.empty()) {
                        title = item.title;
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        // With stream data the title becomes the item title, a blank line and the
                        // current song, for example "Station" + nl + nl + "Song". The shoutcast
                        // block holds online or offline, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        title = trackData.getSongTitle().length() > 0 ? item.title + nl + nl + trackData.getSongTitle() : item.title;
                        shoutcast = (trackData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
                                + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, trackData.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, trackData.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, trackData.bitrate);
                    }
                    // Album, artist and year are always empty here, so onPrepareDialog hides those
                    // rows.
                    String album = "";
                    String artist = "";
                    String year = "";
                    String description = item.description;

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog builds the dialog once; onPrepareDialog then fills it from the
                    // fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The item id carries the row position and the group carries the action; an id of -1 goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        // After the switch, a break also returns true, so a known group counts as handled even
        // when its action did nothing.
        final int groupId = item.getGroupId();

        switch(groupId) {
            case CONTEXT_GROUP_SET_RINGTONE: {
                if(ringtoneMenuEnabled) {
                    // Sound flow: with write-settings permission the storage-permission stage
                    // starts at once; otherwise the user is first sent to grant write-settings,
                    // and onActivityResult resumes from there.
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_RINGTONE, position);
                    }
                    else {
                        askWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_GROUP_SET_NOTIFICATION_SOUND: {
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                    else {
                        askWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_GROUP_SET_ALARM_SOUND: {
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_ALARM_SOUND, position);
                    }
                    else {
                        askWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_GROUP_SHARE_TRACK: {
                if(shareMenuEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String text = describeTrack(audioItem);
                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case CONTEXT_GROUP_PLAY_TRACK:
            case 15: {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_GROUP_TRACK_INFO: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        // onPrepareDialog of the progress dialog starts the fetch for
                        // gettingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Download the track and start playing it when done
                        int requestId = IdGenerator.next();
                        final Playlist targetList = playlist;
                        final String title = audioItem.title;
                        Intent intent = new Intent("com.pelverel.lagupsssleman.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", position);
                        intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                        if(targetList != null) {
                            intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_ID", targetList.id);
                        }
                        String prefix = Audio291834_PlaylistManager.getPrefix();
                        intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("com.pelverel.lagupsssleman.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio291834_PlaylistManager.createLoadIntent(this, "Audio291834_playlist.json");
                        intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if(playIntent != null) {
                            // With the bound cache service the download is started directly;
                            // otherwise an intent carries the uri, the autoplay flag and the play
                            // intent.
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                intent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without autoplay, through the bound service or an
                        // intent.
                        if(cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelverel.lagupsssleman.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_GROUP_PAUSE_TRACK: {
                if(audioService != null && playlist != null) {
                    // Pause applies only when the service plays this playlist and this row is its
                    // current track.
                    boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if(allowed) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_GROUP_RESTART_TRACK: {
                if(audioService != null && playlist != null) {
                    boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Restart: on the playing track the service seeks to 0. In either case the
                    // stored progress for the uri is reset to 0 when the cache service is bound,
                    // and the list is redrawn.
                    boolean needsRefresh = false;
                    if(allowed) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needsRefresh = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        needsRefresh = true;
                    }

                    if(needsRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_STOP_TRACK: {
                if(audioService != null && playlist != null) {
                    // Stop follows the same rule as pause: same playlist and current row.
                    boolean allowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if(allowed) {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DELETE_CACHE: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        // Deletes the cached file for the uri, through the bound service or a
                        // DELETE intent.
                        if(cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent("com.pelverel.lagupsssleman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.lagupsssleman.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Storage permission stage. The pending values are stored first, because the request code
     * equals the sound constant and onRequestPermissionsResult maps it back using
     * pendingTrackIndex.
     */
    private void setSoundWithPermission(int sound, int index) {
        pendingPermissionCode = sound;
        pendingTrackIndex = index;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        if(!granted) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch(id) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio291834.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, sound);
            }
        }
        else {
            // Already granted: the sound is set at once and the pending values are cleared.
            switch(sound) {
                case PERMISSION_SET_ALARM_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * An empty grantResults (an interrupted request) or a denial sets nothing; the pending values
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_SET_RINGTONE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the result
     * arrives in onActivityResult.
     */
    @SuppressLint("NewApi")
    private void askWriteSettingsPermission(int sound, int index) {
        pendingPermissionCode = sound;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch(id) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelverel.lagupsssleman"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return, permission is checked again. If it is granted and a request is pending, the
     * storage stage continues; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                boolean granted = canWriteSettings();
                if(granted) {
                    if(pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            // Superclass handles any other requestCode
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The list is handed to the manager through a static setter before the SAVE intent starts, so
     * the service can find it; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.action.SAVE", null, this, Audio291834_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291834_playlist.json");
        Audio291834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.action.LOAD", null, this, Audio291834_PlaylistManager.class);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291834_playlist.json");
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registers a new list built with the current modes as the manager's current playlist, passes
     * the four resource array ids and asks the manager to save after expanding. The local list
     * shadows the field; the field changes only when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio291834_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio291834/playlist_774842_495624_291834";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        final Playlist playlist = expander.build();
        Audio291834_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio291834_track_files);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio291834_track_titles);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio291834_track_descriptions);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio291834_track_types);
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.FILENAME", "Audio291834_playlist.json");
        intent.putExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then runs pending auto-play
     * if the service is connected; otherwise auto-play waits for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return; // Not created
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio291834));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        // Restore list position
        if (preferences != null) {
            // listIndex is written by savePlaybackState; 0 means the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            final Playlist current = audioService.getPlaylist();
            if (autoPlayTrackIndex >= 0) {
                // Auto-start specified track
                boolean isSame = playlist.isSamePlaylist(current);
                // Auto-play fires only when the service is stopped, or paused on a different
                // playlist. A paused session of this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (initialAutoPlay) {
                // Auto-start first track
                boolean isSame = playlist.isSamePlaylist(current);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }

            // initialAutoPlay is cleared only when both a playlist and the service exist.
            initialAutoPlay = false;
        }
    }

    /**
     * Named preferences file for the two modes, separate from the activity's own getPreferences
     * file that holds the list position.
     */
    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelverel.lagupsssleman.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws for an unknown name and never returns null, so the fallback chain below
     * runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final android.content.SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        final android.content.SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.playlistMode;
            }
            else if(audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon with the inactive tint; SHUFFLE keeps
     * the icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        final ImageButton shuffleDrawable = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleDrawable != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleDrawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleDrawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the inactive tint; ALL_TRACKS uses the repeat icon and ONE_TRACK the repeat-one
     * icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatDrawable = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatDrawable != null) {
            switch(mode) {
                case OFF:
                    repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDrawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDrawable.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatDrawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the list, updates the indicator, stores it with a
     * synchronous commit, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final android.content.SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the activity's list and redraws it. The service's list is reshuffled only when its
     * order differs from ours, so a list shared by both is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if(playlist != null) {
            playlist.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist currentList = null;
        if(audioService != null) {
            currentList = audioService.getPlaylist();
        }
        if(currentList != null) {
            currentList.playlistMode = mode;
            if(mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean load = true;
                if(playlist != null) {
                    load = !currentList.hasSameOrder(playlist);
                }
                if(load) {
                    currentList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final android.content.SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Adds entries only for valid rows. Track info needs a non-null item, and the ringtone entry
     * also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions (no row) are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index, then, when the adapter has an item and the service is
     * connected, gives the service this list and starts PLAY with the index. Without a bound
     * service it binds again with the same intent.
     */
    private void playTrackAt(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(position);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeRequested(false);

            // Start AudioService with selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to AudioService
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, valid row, not a live stream, phone service for
     * ringtones; then SetRingtoneService does the work and answers with local broadcasts.
     */
    private void setTrackAsSound(int index, int type) {
        // The sound file must be stored on external storage
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if(playlist != null) {
            if(playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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

    /**
     * Text setters look their views up lazily and do nothing when the layout lacks them.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even without a view, because onSaveInstanceState saves it.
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

    /**
     * Pause shows only when the service plays and plays this list; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            same = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * The cache service maps a key to a file path; null or empty paths and a missing service count
     * as not cached.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same playlist
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list is not our current list and has another id, the loaded
                // list is not handed over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only when it points at the playing track
                    // in the loaded list too. Otherwise the item is searched for in the loaded
                    // list, first by item and then by uri.
                    if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on index 3 playing X, but the loaded list has X at
                    // 5; index 3 fails areSame, indexOf gives 5, and the loaded list's current
                    // index becomes 5.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the loaded list shows playing or
                // paused rows correctly.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }

    /**
     * Looks up the seek bar again. If the service plays this list: enable it, set maximum, title
     * and times, restart the ticker, install the seek listener and set the buttons. Otherwise
     * reset everything to 0:00 and the no-track title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int media = audioService.getDuration();
                    seekBar.setMax(media);

                    // The title is replaced only when no view is cached, no status exists or the
                    // placeholder shows, so an error or stream text already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String time = null;

                    int position = audioService.getCurrentPosition(); // -1 if there is no position
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    // A duration of -1 shows "0:00".
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        duration = 0;
                        time = "0:00";
                    } else {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);

                    // Restart the progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only seek when the change is made by the user
                        if (fromUser && audioService != null) {
                            // Seeking happens only if this list is playing; the time label follows
                            // the drag either way.
                            if (isPlayingCurrentPlaylist()) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any pause blinking so the time does not stay hidden.
                stopTitleBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Restores visibility after stopping, so a stop during the hidden phase does not leave the
     * time invisible.
     */
    void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0) and, when a
     * list exists, its player state name and current index, in the activity's own preferences.
     */
    void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String current) {
        return current != null && !current.equals(lastBadHtml);
    }

    /**
     * With -1 the active color comes from the toolbar theme, otherwise from the argument; the
     * inactive color is derived from it when the theme exists. Active tints the buttons and texts,
     * inactive the two indicators until their update methods run.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, theme));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    // Use the swatch color as background for the player controls, if available
    @Override
    protected void onToolbarSwatchReady(int swatchToolbarColor, int toolbarTextColor) {
        // -1 means no swatch, so the background stays; the text color is applied either way, and a
        // text color of -1 falls back to the theme.
        if (swatchToolbarColor != -1) {
            swatchColor = swatchToolbarColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the service this list and plays its current index, or index 0 when
                // there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelverel.lagupsssleman.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this list; otherwise only the
            // list's current index moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                // Playlist is currently being played
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Playlist is currently being played
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the click toggles.
            boolean on = getShuffleMode() != Playlist.PlaylistMode.SEQUENTIAL;
            if (!on) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            final Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * Empty or null messages show nothing; the toast is created once and then reused.
     */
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

    // Starts the refresh action animation, or remembers to start it once the action is available
    private void startRefreshAnimation() {
        // expandActionView shows the refresh action's expanded view. Before the menu exists, stale
        // stays true and onCreateOptionsMenu starts it later.
        boolean stale = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            stale = false;
        }

        startProgressWhenReady = stale;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Follows playback service broadcasts and updates the control bar and the list; broadcasts are
     * ignored while the service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only handle broadcasts while the service plays this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pelverel.lagupsssleman.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.pelverel.lagupsssleman.extra.STATE");
                intent.getIntExtra("com.pelverel.lagupsssleman.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the title and the pause button, stops blinking and resets
                    // the time. Playing refreshes everything and restarts the ticker. Paused
                    // starts blinking. Stopped resets the bar and time and clears the title unless
                    // the placeholder shows.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // If not showing 'no track'
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after every state change so each row shows its current
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelverel.lagupsssleman.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelverel.lagupsssleman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    final String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.pelverel.lagupsssleman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelverel.lagupsssleman.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // While stopped, a new non-empty text is blanked when a real title was
                    // showing, as in the Stopped case.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.pelverel.lagupsssleman.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelverel.lagupsssleman.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.pelverel.lagupsssleman.extra.ERROR_MESSAGE");
                // An error message replaces the title line.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelverel.lagupsssleman.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelverel.lagupsssleman.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers: it adopts loaded or expanded lists, starts an
     * expansion when nothing was loaded, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or plays the same playlist
                boolean updateService = true;
                // && binds tighter than ||: updateService is false when there is no service, or
                // when the service holds a list with another id. It is computed against the old
                // list, before the replacement below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // The stored modes override those saved with the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                final Playlist loaded = Audio291834_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // Syncing first keeps the service's track; then the adapter (which may
                    // auto-play), the indicators and a save, and the service gets the list only
                    // when updateService allows it.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerUi();

                    // Start blinking the time if the current playlist is paused in the service
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist found
                expandPlaylist();
            } else if ("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a loaded list, except there is no save, since the expansion was asked to
                // save itself, and the spinner stops even when no list came back.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                final Playlist loaded = Audio291834_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelverel.lagupsssleman.Audio291834.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusAction = intent.getStringExtra("com.pelverel.lagupsssleman.PlaylistManager.extra.STATUS");
                if (statusAction != null) {
                    // The status extra holds a PlaylistStatus name; only an expansion error stops
                    // the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * In the background, matches the cache service's records for each playlist item with the files
     * on disk and with the playback state; a true result makes onPostExecute redraw the list. It
     * reads the activity's fields through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio291834 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both a playlist and the cache service are required; otherwise nothing changes.
            if (activity.playlist != null && activity.cacheService != null) {

                final boolean cacheAudio = CacheSettings.isEnabled();
                final boolean queueAudio = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is used so no row matches the
                    // current track.
                    final AudioItem playingItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String fileName = item.uri;
                        final boolean currentTrack = item.isSameAs(playingItem);

                        // Make the cache state consistent with the files on disk
                        if (activity.cacheService.isTracked(fileName)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.cached) {
                                if (!(cacheAudio && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemCached(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAudio && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items are queued again when auto-download is on; PLAYING or
                            // STREAMING records that are not the current track become STOPPED.
                            if (queueAudio && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingList || !currentTrack)) {
                                // Something else is playing now
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's status follows the service: streaming or playing, or
                        // paused; in any other state its record is left as it is.
                        if (playingList && currentTrack) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.cacheService.setItemStatus(fileName, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without the playback service only the cache and file check runs; no playback
                    // statuses are set.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String fileName = item.uri;
                        if (activity.cacheService.isTracked(fileName)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.cached) {
                                if (cacheAudio && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemCached(fileName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAudio && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed result read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The redraw is skipped after a cancel, which onStop issues.
            if (!isCancelled()) {
                if (((Boolean) result).booleanValue()) {
                    // Status changed, update the list
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
