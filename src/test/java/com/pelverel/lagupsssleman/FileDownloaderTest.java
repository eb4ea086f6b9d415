/*
 * Tests FileDownloader by calling onHandleIntent on the test thread, with a local HTTP server as
 * the remote host. The server's handler counts requests and sends a CANCEL through onStartCommand
 * before it answers, so every download that reaches the network is cancelled mid-transfer.
 * Broadcasts are recorded by the suffix after the BROADCAST prefix. The tests show how timestamps
 * decide a cancel: a download stamped before the cancel is dropped without a request, while one
 * stamped after it starts and is stopped while running.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The downloader's rules. Its worker thread is stood in for by the test thread (onHandleIntent);
 * a CANCEL arrives through onStartCommand, as the system delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.pelverel.lagupsssleman.extra.";
    private static final String BROADCAST = "com.pelverel.lagupsssleman.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().replace(BROADCAST, ""));
        }
    };
    /**
     * Built when the field is set up, so the server handler and the tests work on the same
     * instance.
     */
    private final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    private HttpServer server;
    /**
     * Incremented by the server handler. A value of 0 after a test means the downloader never
     * reached the host.
     */
    private int requests;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is cancelled by the user while its answer is on the way.
        server.createContext("/song.mp3", exchange -> {
            requests++;
            // Start id 2 keeps this apart from the test's own cancel. Its timestamp is taken now,
            // which is later than the running download's stamp.
            downloader.onStartCommand(cancel(), 0, 2);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 100000);
            // The write can fail once the downloader has closed the connection after the cancel;
            // the catch below swallows that.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
            } catch (java.io.IOException e) {
                // The downloader has hung up.
            }
        });
        server.start();
        // The downloader's temporary file is this path plus ".part", which the cancel test checks
        // is gone.
        target = new File(app.getFilesDir(), "song.mp3");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void neverOverwritesAnExistingFileUnlessAsked() throws Exception {
        // A one-byte file holding 7 stands in for an existing download. With OVERWRITE false, only
        // ERROR is broadcast, no request is made and the byte is unchanged.
        Files.write(target.toPath(), new byte[] {7});
        downloader.onHandleIntent(download(System.currentTimeMillis()).putExtra(EXTRA + "OVERWRITE", false));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ERROR"), broadcasts);
        assertEquals(0, requests);
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelStopsAQueuedAndARunningDownload() throws Exception {
        // Queued before the cancel was made: never fetched.
        downloader.onStartCommand(cancel(), 0, 1);
        // Stamped 1000 ms earlier than the cancel just sent, so the cancel covers it and it is
        // dropped before any request.
        downloader.onHandleIntent(download(System.currentTimeMillis() - 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CANCELLED"), broadcasts);
        assertEquals(0, requests);

        // Queued later, then cancelled while running: nothing is left behind.
        broadcasts.clear();
        // The 5 ms wait makes the next download's timestamp strictly later than the earlier
        // cancel, so that cancel no longer covers it.
        Thread.sleep(5);
        // This download reaches the server, whose handler cancels it. DOWNLOADING, then CANCELLED
        // follows, after exactly one request, and neither the target nor its .part file remains.
        downloader.onHandleIntent(download(System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING", "CANCELLED"), broadcasts);
        assertEquals(1, requests);
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    private Intent download(long timestamp) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3")
                .putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    /**
     * Carries the same FROM_URI as download() and the current time, but no TO_PATH.
     */
    private Intent cancel() {
        return new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3")
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
    }
}
