package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screen Audio291834 from its launcher entry, and the rules of its own code that its jobs use. */
public class Audio291834Test extends AudioScreenTest<Audio291834, Audio291834_PlaylistManager> {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Low Bell\n"
            + "http://127.0.0.1:18833/Audio291834/bell_low.ogg\n";

    public Audio291834Test() {
        super(Audio291834.class, Audio291834_PlaylistManager.class, Audio291834_PlaylistManager::onHandleIntent,
                "/Audio291834.m3u", M3U);
    }

    @Test
    public void launcherEntryShowsTheListPlaysTheFirstTrackAndATapPlaysItsTrack() {
        assertEquals("Sleman Chimes", launcherEntry.loadLabel(app.getPackageManager()).toString());
        // The "playlist" entry is replaced by the track of its list.
        assertEquals(Arrays.asList("Chime C", "Low Bell", "Chime G", "Chimes Live"), titles(4));
        // A fresh start plays the first track by itself.
        assertEquals("Chime C", audio.getCurrentItem().title);

        tapPlays(2, "Chime G");
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTextsWithoutTheRefreshSpinner() throws Exception {
        choose(0, "Track info");
        // The tags are read on a worker thread; the dialog comes back on the main thread.
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 100 && !shown.contains("Half a second of 523 Hz"); i++) {
            Thread.sleep(20);
            pump();
            shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Chime C", "Half a second of 523 Hz")));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    /** The texts of the shown TextViews under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
