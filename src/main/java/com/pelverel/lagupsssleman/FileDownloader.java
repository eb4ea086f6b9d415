/*
 * Queues each start request on one worker thread and runs them in order. onStartCommand runs on
 * the main thread and writes cancel times into cancelTimes as soon as a cancel arrives.
 * onHandleIntent runs each download on the worker thread and reads those times before, during and
 * after copying. Each request ends in exactly one final broadcast (ERROR, CANCELLED or
 * DOWNLOADED), built by broadcastIntent from the request's own extras. cancelTimes is shared
 * between the two threads, hence the ConcurrentHashMap; broadcaster must be set in onCreate before
 * any intent is handled.
 */
package com.pelverel.lagupsssleman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on a worker thread, and reports
 * through local broadcasts (FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) that echo every extra of the request, AUDIO_CACHE_FILENAME included.
 * Request extras: ACCEPT_HEADER is sent as the Accept header; a response whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES is refused; an existing TO_PATH is replaced only with OVERWRITE. The
 * file is written beside TO_PATH and moved there only when complete.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.pelverel.lagupsssleman.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pelverel.lagupsssleman.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, both in requests and in the broadcasts sent back.
     */
    private static final String EXTRA = "com.pelverel.lagupsssleman.extra.";
    /** At most this many milliseconds between PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The time of the last CANCEL of each uri. A download queued at or before that time is
     * cancelled; one queued later is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded here, on the main thread: queued behind the download it is meant
        // to stop, it would come too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // Example: a download requested with TIMESTAMP 1000 and a cancel stamped 1500 make
                // that download cancelled, while a later request stamped 2000 for the same uri
                // still runs.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            // Cancels were handled in onStartCommand.
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download: no uri or no path");
            return;
        }
        // Checked before any network work, so a download cancelled while still queued never opens
        // a connection.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        File file = new File(toPath);
        // Fails before connecting, so the existing file is left untouched.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(request, "Not overwriting " + toPath);
            return;
        }
        broadcast("DOWNLOADING", request);
        // Writing to the .part file keeps any earlier file at toPath whole until the new one is
        // complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes: 200 / 100 = 2 and 206 / 100 = 2, while 304 / 100 = 3 is
            // reported as an error.
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code + " for " + fromUri);
                return;
            }
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, "Refused " + mimeType + " from " + fromUri);
                        return;
                    }
                }
            }
            // getContentLength is -1 when the size is unknown; it is clamped, so TOTAL_BYTES 0
            // means unknown.
            long total = Math.max(connection.getContentLength(), 0);
            File parent = part.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so the chunk read after a cancel is dropped; the
                    // cleanup happens after the loop.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always triggers a PROGRESS
                    // broadcast.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop also ends on a cancel, leaving a partial file that must not be renamed into
            // place.
            if (isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // A final PROGRESS broadcast so receivers see the full byte count, even if the last
            // chunk fell inside the interval.
            broadcastProgress(request, done, total);
            // The old file is removed first so the rename does not meet an existing target; if
            // either step fails, the part is deleted and ERROR is sent.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            // Covers failures in connecting, in reading the response and in the streams; any
            // partial file is removed.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP reads 0, so any recorded cancel of its uri cancels it.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    /** "text/html; charset=utf-8" gives "text/html"; null gives "". */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        // Locale.US keeps the lowercasing independent of the device language.
        return type.trim().toLowerCase(Locale.US);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = broadcastIntent("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcast(String name, Intent request) {
        broadcaster.sendBroadcast(broadcastIntent(name, request));
    }

    private static Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match the broadcast by FROM_URI or
        // AUDIO_CACHE_FILENAME.
        intent.putExtras(request);
        return intent;
    }
}
