/*
 * Drives AudioService directly: each control intent goes through onStartCommand, and the main
 * looper is idled afterwards so the work the service posts runs before the asserts. A local
 * broadcast receiver records each broadcast as its action suffix, plus any STATE and ERROR_MESSAGE
 * extras, and the tests compare that list with the expected order. The playlist holds two asset
 * tracks and one URL track. The media player shadow gives every source 1000 ms, so idling a little
 * past that ends exactly one track.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService plays a playlist of Audio291833: states, broadcasts, notification, repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String B = "com.pelverel.lagupsssleman.broadcast.";
    private static final String E = "com.pelverel.lagupsssleman.extra.";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device part: every data source is a 1-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The three arrays run in parallel by index: sources, titles and a "asset"/"url" kind for
        // each. The unfilled new String[3] passes three nulls. Index 2 is the URL track, which is
        // why isStreaming holds once playback reaches it.
        playlist = new Playlist.PlaylistExpander("com.pelverel.lagupsssleman.Audio291833", "t")
                .expand(new String[] {"track_1.wav", "track_2.wav", "http://127.0.0.1:18833/three.wav"},
                        new String[] {"One", "Two", "Three"}, new String[3],
                        new String[] {"asset", "asset", "url"})
                .build();
        // The playlist must be set before any send, since every action works on it.
        service.setPlaylist(playlist);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix turns an action ending in "STATE_CHANGED" into
                // "STATE_CHANGED", and a STATE extra of "Playing" makes the entry
                // "STATE_CHANGED:Playing".
                String name = intent.getAction().substring(B.length());
                if (intent.hasExtra(E + "STATE")) {
                    name += ":" + intent.getStringExtra(E + "STATE");
                }
                if (intent.hasExtra(E + "ERROR_MESSAGE")) {
                    name += ":" + intent.getStringExtra(E + "ERROR_MESSAGE");
                }
                events.add(name);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + b);
        }
        // Every category an intent carries must appear in the filter, so this lets broadcasts sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
    }

    /**
     * An index below zero leaves out TRACK_INDEX, as pause, next, previous and stop need. Idling
     * right after makes the events of this command visible to the caller.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, ctx, AudioService.class);
        if (index >= 0) {
            intent.putExtra(E + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current 1-second track play to its end. */
    private void finishTrack() {
        // Clearing first leaves only the events caused by this track's end.
        events.clear();
        // 1100 ms runs past the 1000 ms duration set in setUp, so the completion fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesResumesSkipsAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals("com.pelverel.lagupsssleman.Audio291833", screen.getComponent().getClassName());
        assertEquals(4, notification.actions.length);

        events.clear();
        // Play with the already current index resumes: only Paused then Playing are broadcast,
        // with no TRACK_CHANGED or Preparing.
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events);

        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        // Two steps back from index 1 go 1 to 0, then wrap from the first track to the last, index
        // 2.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());

        events.clear();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once stopped, the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Starting from index 1, the first track end advances to index 2.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // OFF: after the last track the service stops.
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);

        // With ALL_TRACKS, the end of the last track wraps to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // With ONE_TRACK, index 0 restarts and runs through the whole start sequence again, from
        // TRACK_CHANGED to Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
    }

    @Test
    public void unplayableTrackStopsBeforeTheError() {
        // A folder that does not exist makes asset track 0 unopenable. Stopped is broadcast before
        // the error, and no current item is left.
        playlist.folder = "nowhere";
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play One."), events);
        assertNull(service.getCurrentItem());
    }
}
