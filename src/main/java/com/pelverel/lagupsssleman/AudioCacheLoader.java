/*
 * An IntentService that works through its requests one at a time on a worker thread. It checks
 * that the named file exists, reads the whole file into memory, parses it through
 * AudioCacheMap.fromJson and hands the map to AudioCacheService. It then answers every non-null
 * request with exactly one local broadcast.
 */
package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME that AudioCacheSaver wrote and stores the map with
 * AudioCacheService.putCache(FILENAME, map) before it broadcasts AudioCacheLoader.broadcast.LOADED;
 * FILE_NOT_FOUND and ERROR tell the other outcomes. Every broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The outcome word is appended to this prefix, so a successful load broadcasts the prefix
     * followed by "LOADED".
     */
    private static final String BROADCAST = "com.pelverel.lagupsssleman.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.pelverel.lagupsssleman.extra.FILENAME";
    /**
     * This service never acts on this flag; it only copies it into the reply so that the receiver
     * can decide what to do with the loaded map.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.pelverel.lagupsssleman.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request has no file name and no sender to answer, so no broadcast is sent.
        if (request == null) {
            return;
        }
        String fileName = request.getStringExtra(EXTRA_FILENAME);
        String result;
        if (fileName == null || fileName.length() == 0 || !getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(fileName, read(getFileStreamPath(fileName)));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The map written by AudioCacheSaver.write, without listeners. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of file, so every chunk, however short, is copied.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Decoded as UTF-8, the encoding AudioCacheSaver.write uses.
        return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")));
    }
}
