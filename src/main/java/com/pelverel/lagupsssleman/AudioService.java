/*
 * onStartCommand turns each action into a call to play, pause, stop or a track move. startTrack
 * builds a fresh MediaPlayer for every track and prepares it asynchronously. onPrepared then
 * starts it, and onCompletion picks the next track from the repeat mode. setState is the single
 * place that copies the state to the playlist, shows or drops the foreground notification and
 * broadcasts. PlaylistManager worker threads reach the service through the static instance;
 * onPlaylistLoaded moves their call onto the main thread, where a PLAY that was held in the
 * pending fields completes.
 */
package com.pelverel.lagupsssleman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents, and bound (START) so a screen can read its state; it reports every change through
 * local broadcasts and shows a foreground notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * STATE_CHANGED carries these names as strings, so renaming a constant changes what receivers
     * get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.pelverel.lagupsssleman.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * The same extra prefix the cache services use.
     */
    private static final String EXTRA_PREFIX = "com.pelverel.lagupsssleman.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.pelverel.lagupsssleman.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Used both for the channel created on Android O and later, and for every notification this
     * service builds.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running instance, for the static calls of the PlaylistManagers. */
    private static AudioService instance;

    /** The PLAYER_TYPE of the last START or PLAY; echoed in STATE_CHANGED. */
    public int playerType;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. Duration, position and seek read
     * the player only while it is true.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null means follow the playlist's own repeat mode; see getRepeatMode.
     */
    private Playlist.RepeatMode repeatMode;
    /**
     * Set by pause, and cleared whenever a track starts or playback stops or fails.
     */
    private boolean resumeRequested;
    private String nowPlayingText = "";
    /**
     * Tracks whether startForeground is in effect, so that stopForeground runs once per foreground
     * period.
     */
    private boolean foreground;

    /** A PLAY for a playlist that is not loaded yet: its id and track, and the PM's receiver. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored for the static callbacks, which have no reference of their own to the service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending load receiver before the player is freed.
        clearPending();
        releasePlayer();
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Every bind gets the binder, whatever the intent's action; binding starts nothing. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and ends in the last branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // Without an index extra, the playlist's current index is used, clamped so that -1 (no
            // current track) becomes 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A playlist id that differs from the loaded playlist's, or any id when none is
            // loaded, goes through the load path. Otherwise the track is played from the current
            // list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playWhenLoaded(intent, playlistId, index);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // The size check makes PREVIOUS do nothing on an empty or missing playlist.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The playlist decides the next index itself; the service then starts whichever
                // index it reports.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        }
        else if (state == PlaybackState.Stopped) {
            // stopSelf with this startId does not stop the service if a newer start request has
            // arrived since.
            stopSelf(startId);
        }
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    /** Called by a PlaylistManager's worker thread after a LOAD; completes a pending PLAY. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The caller is a worker thread, so the work is posted to the main looper, where all other
        // playback state is changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist this service is waiting for is taken; any other loaded
                // playlist is ignored.
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    int index = service.pendingTrackIndex;
                    // The failure receiver is removed before playback starts, so a later error
                    // broadcast from the manager cannot stop the new track.
                    service.clearPending();
                    service.setPlaylist(playlist);
                    service.startTrack(index);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager after an EXPAND, with the playlist as it was before. No
     * playback depends on it: the screens hand the expanded list over themselves.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    // ---- What the screens call

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only swaps the list: playback and the current item stay as they are. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** While true, a PLAY of the paused item resumes it instead of starting it again. */
    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Playing, or preparing to. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared on the player, so duration and position are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track is read from the network. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    /** Milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 when there is no position. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    /** The current track's title (else its uri); "" with no track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (repeatMode != null) {
            return repeatMode;
        }
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null && playlist.playlistMode != null
                ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    // ---- Playback

    /** PLAY: resumes the paused item when a resume was requested, else starts the index. */
    private void play(int index) {
        // For example, when track 2 is paused with a resume requested, PLAY with index 2 restarts
        // the same player where it stopped, while PLAY with index 3 goes to startTrack(3).
        if (state == PlaybackState.Paused && resumeRequested && prepared && playlist != null
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // An invalid index or a missing playlist ends playback with an error rather than starting
        // nothing silently.
        if (playlist == null || !playlist.isValidIndex(index)) {
            fail(getString(R.string.audio_player_error_no_track));
            return;
        }
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        resumeRequested = false;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The title is used when it is non-empty; otherwise the uri, and "" when the uri is null
        // too.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : (currentItem.uri != null ? currentItem.uri : "");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" give the asset path "music/a.mp3";
                // with no folder, the uri alone is used.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                // openFd throws for compressed assets, which lands in the catch and fails.
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player holds its own reference after setDataSource returns, so the
                // descriptor can be closed here.
                afd.close();
            }
            else {
                player.setDataSource(currentItem.uri);
            }
        }
        catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_player_error_cannot_play, nowPlayingText));
            return;
        }
        // Receivers learn the new track and text before the Preparing state arrives.
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);
        // Either onPrepared or onError follows, on the main thread.
        player.prepareAsync();
    }

    private void pause() {
        // A preparing player has not started yet, so only a playing one is paused.
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        // Pausing while preparing also marks the track Paused, which keeps onPrepared from
        // starting it. A PAUSE while paused or stopped changes nothing.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            resumeRequested = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        clearPending();
        releasePlayer();
        resumeRequested = false;
        setState(PlaybackState.Stopped);
        // Stopping ends the service as well; the next PLAY starts it again.
        stopSelf();
    }

    /** Stopped first, then ERROR, so the Stopped handler does not wipe the message. */
    private void fail(String message) {
        releasePlayer();
        resumeRequested = false;
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared before release, so no getter reads a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A PAUSE while preparing leaves the track paused at its start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS goes on and wraps, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist the index is -1.
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        // The mode set on the service wins, then the playlist's mode, then OFF.
        switch (getRepeatMode()) {
            case ONE_TRACK:
                startTrack(index);
                break;
            case ALL_TRACKS:
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
                break;
            default:
                // With OFF and 5 tracks, finishing index 3 gives 4 < 5, so track 4 plays;
                // finishing index 4 gives 5, which is not less than 5, so playback stops.
                if (playlist != null && index + 1 < playlist.size()) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    startTrack(playlist.getCurrentIndex());
                }
                else {
                    stop();
                }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_player_error_cannot_play, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The position is read after the seek has finished, so it is the one the player actually
        // reached.
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    /** Sets the state (on the playlist too), updates the notification, then broadcasts. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Stopped clears the track and text and leaves the foreground; any other state re-posts
        // the notification with the current text and buttons.
        if (newState == PlaybackState.Stopped) {
            currentItem = null;
            nowPlayingText = "";
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
        else {
            startForeground(R.id.audio_player_notification, buildNotification());
            foreground = true;
        }
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Previous, play or pause, next and stop; a tap reopens the playlist's screen. */
    private Notification buildNotification() {
        boolean playing = isPlaying();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, getScreenIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_player_previous),
                        controlIntent(ACTION_PREVIOUS, 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_player_pause : R.string.audio_player_play),
                        controlIntent(playing ? ACTION_PAUSE : ACTION_PLAY, 2))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_player_next),
                        controlIntent(ACTION_NEXT, 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_player_stop),
                        controlIntent(ACTION_STOP, 4));
        return builder.build();
    }

    /** The screen whose class name is the playlist id, else the app's launch screen. */
    private Intent getScreenIntent() {
        Intent intent;
        if (playlist != null && playlist.id != null) {
            // The playlist id doubles as the class name of the screen to reopen.
            intent = new Intent().setClassName(getPackageName(), playlist.id);
        }
        else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // getLaunchIntentForPackage can return null, so an empty intent is used instead.
        if (intent == null) {
            intent = new Intent();
        }
        // Reuses the screen if it is already on top, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromNotification", true);
        return intent;
    }

    /** Distinct request codes, so the four PendingIntents do not replace each other. */
    private PendingIntent controlIntent(String action, int requestCode) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // The play button carries the current index, so with a resume requested it resumes that
        // track instead of starting track 0.
        if (ACTION_PLAY.equals(action) && playlist != null) {
            intent.putExtra(EXTRA_TRACK_INDEX, Math.max(playlist.getCurrentIndex(), 0));
        }
        // FLAG_UPDATE_CURRENT makes a rebuilt notification replace the extras of the existing
        // PendingIntent.
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ---- PLAY of a playlist that is not loaded (a download finished after its screen closed)

    /**
     * Shows the TITLE, has the PlaylistManager load the playlist file, and plays the track when
     * onPlaylistLoaded brings that playlist; NOT_LOADED or ERROR from the manager gives up.
     */
    private void playWhenLoaded(Intent intent, String playlistId, int index) {
        clearPending();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Both extras are needed: the load intent starts the manager, and the prefix names its
        // failure broadcasts.
        if (loadIntent == null || prefix == null) {
            fail(getString(R.string.audio_player_error_no_track));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title is shown while the playlist loads, before any track is known.
        nowPlayingText = title != null ? title : "";
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // Either failure broadcast from the manager ends the wait with an error.
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                clearPending();
                fail(getString(R.string.audio_player_error_no_playlist));
            }
        };
        IntentFilter filter = new IntentFilter();
        // The manager's broadcast actions are its prefix followed by "broadcast." and the event
        // name.
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(pendingReceiver, filter);
        try {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot load anything, so the wait ends at once.
            clearPending();
            fail(getString(R.string.audio_player_error_no_playlist));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            // Unregistered as soon as the wait ends, so a late broadcast cannot reach a stale
            // receiver.
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }
}
