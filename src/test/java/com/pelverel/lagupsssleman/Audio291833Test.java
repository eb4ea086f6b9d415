/*
 * Runs screen Audio291833 through the shared AudioScreenTest harness. The constructor gives the
 * harness the screen class, its playlist manager class and intent handler, and the playlist path
 * with its M3U text. Each test then drives the screen with the harness helpers (titles, tapPlays,
 * choose, setAlarmSound) and checks the list, playback, sound jobs, repeat mode, sharing and the
 * About menu.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Screen Audio291833 from its launcher entry, and the rules of its own code that its jobs use. */
public class Audio291833Test extends AudioScreenTest<Audio291833, Audio291833_PlaylistManager> {

    /**
     * One track of 2 seconds. It takes the playlist's place in the list at position 1, and its URL
     * is the one the Share text quotes.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:2,Night Tone\n"
            + "http://127.0.0.1:18833/Audio291833/night_tone.ogg\n";

    public Audio291833Test() {
        super(Audio291833.class, Audio291833_PlaylistManager.class, Audio291833_PlaylistManager::onHandleIntent,
                "/Audio291833.m3u", M3U);
    }

    @Override
    protected boolean soundJobs() {
        return true;
    }

    /** The app's first launcher entry, which the test asks to be this screen's. */
    @Override
    protected ResolveInfo launcherEntryAmong(List<ResolveInfo> entries) {
        // Throws if the list is empty; the first test then asserts that this entry names the
        // screen class.
        return entries.get(0);
    }

    @Test
    public void launcherEntryShowsTheListAndATapPlaysTheTrack() {
        assertEquals(Audio291833.class.getName(), launcherEntry.activityInfo.name);
        assertEquals("Sleman Tones", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        List<String> titles = titles(4);
        // Positions 0 to 3 as the list shows them; only "Night Tone" comes from the M3U above.
        assertEquals(Arrays.asList("Tone A", "Night Tone", "Tone E", "Sleman Live"), titles);

        tapPlays(2, "Tone E");
    }

    @Test
    public void aSoundNeedsWriteSettingsThenStorageAndIsNeverALiveStream() {
        Intent set = setAlarmSound(2);
        // The folder extra is the screen's class name, and the item extra is the track at position
        // 2.
        assertEquals("Audio291833", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

        // Position 3 is "Sleman Live", a live stream, so this choice only shows a toast; the count
        // of 1 expects no service to be started for it.
        choose(3, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, otherServices.size());
    }

    @Test
    public void repeatCyclesShareNamesARemoteTrackAndAboutOpens() {
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // The three clicks give ONE_TRACK, ALL_TRACKS and then OFF, each with its own toast, so
        // the cycle closes where it began.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }

        choose(1, "Share");
        // Share on position 1 expects "Listening to", the title and the track URL from the M3U,
        // joined by spaces.
        assertEquals("Listening to Night Tone http://127.0.0.1:18833/Audio291833/night_tone.ogg",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A bare MenuBuilder gives onCreateOptionsMenu a menu to fill outside any action bar, so
        // the About item can be found and selected directly.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals("About Lagu Sleman", menu.findItem(R.id.about_menu_item).getTitle().toString());
        screen.onOptionsItemSelected(menu.findItem(R.id.about_menu_item));
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
