/*
 * Starts the About screen through its whole lifecycle under Robolectric and checks the action-bar
 * title, the texts of four text views found by id, and that the analytics notice is gone. It then
 * chooses the up item and expects the activity to finish. The text helper reads a view by id as a
 * TextView and returns its text as a String.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    @Test
    public void showsTitleVersionsAndCopyrightAndUpCloses() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);

        assertEquals("About Lagu Sleman", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.1/457", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // The framework's home id is the one the action bar's up arrow sends, so isFinishing shows
        // that choosing it called finish.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
