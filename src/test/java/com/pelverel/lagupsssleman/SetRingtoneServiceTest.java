/*
 * Runs SetRingtoneService's work for one asset-backed item and checks the outcome: the local
 * broadcast it sends, the toast it shows, the default sound URI and the MediaStore row. listen
 * registers a receiver before each test, so actions collects every success or error broadcast. run
 * builds the service, calls onHandleIntent directly, then idles the main looper so that the
 * broadcast and toast are delivered before the assertions.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Context context;
    /**
     * Compared against a one-element list, so a second or missing broadcast fails the test.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do and runs its work. */
    private void run(String assetFile, int type) {
        // The folder extra "Audio291833" plus this file name gives the asset path that the success
        // test opens for comparison.
        AudioItem item = new AudioItem(assetFile, "Tone A", "", AudioItem.ItemType.ASSET);
        Intent intent = new Intent(context, SetRingtoneService.class)
            .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
            .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio291833")
            .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Robolectric creates the service with the intent, and the work then runs synchronously on
        // the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesDefaultRingtone() throws Exception {
        run("track_1.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), actions);
        assertEquals("Tone A is now your ringtone.", ShadowToast.getTextOfLatestToast());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The column order fixes the cursor indexes below: 0 is the file path, 1 the ringtone flag
        // and 2 the alarm flag.
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor row = context.getContentResolver().query(uri, columns, null, null, null);
             InputStream asset = context.getAssets().open("Audio291833/track_1.wav")) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The sound is copied into a directory named "Ringtones".
            assertEquals("Ringtones", file.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            // A TYPE_RINGTONE request marks the row as a ringtone only, not as an alarm.
            assertEquals(0, row.getInt(2));
            // Byte-for-byte equality shows the file is a full copy of the asset.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void missingAssetEndsInError() {
        // The alarm type is used here, so the check below is on the alarm default, which stays
        // unset.
        run("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), actions);
        // Only the prefix is fixed; the rest of the toast carries the error text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set the sound: "));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The failure leaves no row in the external audio table.
            assertEquals(0, rows.getCount());
        }
    }
}
