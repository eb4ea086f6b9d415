package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. The screens start it
 * with no action and the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras, after they have
 * checked storage, permissions and that the item is not a live stream. The track's bytes are
 * copied into the public Ringtones, Notifications or Alarms folder, the copy is added to
 * MediaStore with the matching flag and set as the default; RINGTONE_SET or ERROR is then
 * broadcast locally and a Toast tells the user, as the screens' receivers do nothing.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.pelverel.lagupsssleman.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        try {
            Uri uri = this.storeSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            String name = item.title != null && !"".equals(item.title) ? item.title : item.uri;
            this.sendResult(ACTION_RINGTONE_SET, this.getString(this.getDoneMessageId(type), name));
        }
        catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set sound type " + type, e);
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            this.sendResult(ACTION_ERROR, this.getString(R.string.set_sound_error, reason));
        }
    }

    /**
     * Adds a MediaStore row for the item, flagged as a sound of the type, and writes the item's
     * bytes into it. The file goes into the public Ringtones, Notifications or Alarms folder: by
     * RELATIVE_PATH from API 29 (MediaStore no longer takes file paths), by path before. A row
     * of the same file is replaced.
     */
    private Uri storeSound(AudioItem item, String folder, int type) throws IOException {
        String directoryName = getDirectoryName(type);
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{directoryName + "/", name};
        }
        else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            directory.mkdirs();
            String path = new File(directory, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{path};
        }

        // A name without a known extension is taken as MP3, the commonest kind of track.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = this.getContentResolver();
        Cursor cursor = resolver.query(collection, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                }
            }
            finally {
                cursor.close();
            }
        }

        // The item is opened first, so a missing one leaves no row behind.
        InputStream in = this.openItem(item, folder);
        try {
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }

            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    out.close();
                }
            }
            catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }

            return uri;
        }
        finally {
            in.close();
        }
    }

    /** Assets are read from folder + "/" + uri (the uri alone when there is no folder). */
    private InputStream openItem(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return this.getAssets().open(path);
        }
        else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        else {
            return new FileInputStream(item.uri);
        }
    }

    /** Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid, as in the screens. */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private int getDoneMessageId(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return R.string.set_sound_done_ringtone;

            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.set_sound_done_notification;

            default:
                return R.string.set_sound_done_alarm;
        }
    }

    /** Broadcasts the result to the screens and shows the message on the main thread. */
    private void sendResult(String action, final String message) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
