/*
 * Runs the three metadata tasks (asset, local file and stream) and records what each delivers
 * through a Recorder that implements both callback interfaces. run executes a task, waits up to 20
 * seconds for its background work, then idles the main looper so the callback posted there has
 * run. Asset and file tags are registered on Robolectric's MediaMetadataRetriever shadow, keyed by
 * data source. The stream tests use real sockets: a StreamServer with one connected listener, or a
 * raw ServerSocket that answers with a page that is not a status page.
 */
package com.pelverel.lagupsssleman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamserver.StreamServer;

/** The "Track info" lookups: asset tags, local file tags and a stream's /7.html status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a task delivers, in order. */
    private static final class Recorder implements StreamMetadataTask.Callback, TrackInfoCallback {
        /**
         * Holds TrackData, TrackInfo, "url code" strings or null, in delivery order, so tests can
         * check both the values and their order.
         */
        final List<Object> calls = new ArrayList<Object>();

        @Override
        public void onTrackData(TrackData trackData) {
            calls.add(trackData);
        }

        @Override
        public void onError(String url, int code) {
            // Stored as the URL, a space and the code, matching expressions such as badUrl + " -1"
            // in the last test.
            calls.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    }

    private static File tone() throws Exception {
        // Resolves tone.wav from the test classpath; toURI and File need it to be a plain file,
        // not an entry inside a jar.
        return new File(TrackInfoTasksTest.class.getResource("/tone.wav").toURI());
    }

    /** Runs the task as the screens do and delivers its result on the main thread. */
    @SafeVarargs
    private static <P> void run(MetadataTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        // get blocks until the background work ends, but the result callback still waits on the
        // main looper until the idle below.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addTags(DataSource source) {
        // The device's decoder reads these from the file; Robolectric has none.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void assetTagsReachTheTrackInfoCallback() throws Exception {
        File tone = tone();
        // Covers the whole file, from offset 0 for its full length.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(tone, ParcelFileDescriptor.MODE_READ_ONLY), 0, tone.length());
        // The tags are keyed by the same descriptor, offset and length that the task passes to the
        // retriever, so the lookup finds them.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), 0, tone.length()));
        Recorder recorder = new Recorder();

        // The cast selects the constructor that reports through onTrackInfo.
        run(new AssetMetadataTask((TrackInfoCallback) recorder), afd);

        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        // Album is null because no album tag was registered.
        assertArrayEquals(new String[] {"Tone", "Sox", null, "2024"},
                new String[] {info.title, info.artist, info.album, info.year});
        // A plain Listener gets the shared "no stream data" instance instead.
        recorder.calls.clear();
        run(new AssetMetadataTask((MetadataTask.Listener) recorder), afd);
        // assertSame shows the task passes the shared TrackData.empty() instance itself.
        assertSame(TrackData.empty(), recorder.calls.get(0));
    }

    @Test
    public void localFileTagsReachTheTrackInfoCallbackAndAnUnreadableFileGivesNull() throws Exception {
        String path = tone().getPath();
        addTags(DataSource.toDataSource(path));
        // The retriever throws for this path, as it would for a file it cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not audio"));
        Recorder recorder = new Recorder();

        run(new LocalMetadataTask((TrackInfoCallback) recorder), "file://" + path);
        run(new LocalMetadataTask((TrackInfoCallback) recorder), "/sdcard/broken.mp3");

        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Sox", info.artist);
        // The unreadable file is reported as a null TrackInfo, not through onError.
        assertNull(recorder.calls.get(1));
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        // The assertions below read back 64 as the bitrate, 10 as the maximum listeners and this
        // string as the song title.
        StreamServer server = new StreamServer(Files.readAllBytes(tone().toPath()), 64, 10,
                "Tone, 440 Hz, Sine & Co");
        // Port 0 asks for a free port, and start returns the one it bound.
        int port = server.start(0);
        Socket listener = new Socket("127.0.0.1", port);
        try {
            // A raw HTTP/1.0 request makes this socket the one listener the status page counts.
            listener.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            listener.getInputStream().read(); // counted once the audio flows
            Recorder recorder = new Recorder();

            run(new StreamMetadataTask(recorder), "http://127.0.0.1:" + port + "/live");

            TrackData data = (TrackData) recorder.calls.get(0);
            // Exactly one call shows that the task delivered data without an error or an extra
            // null.
            assertEquals(1, recorder.calls.size());
            // The single connected socket gives 1 for online, current, unique and peak listeners.
            assertArrayEquals(new int[] {1, 1, 1, 1, 10, 64},
                    new int[] {data.online, data.currentListeners, data.uniqueListeners,
                            data.peakListeners, data.maxListeners, data.bitrate});
            // The title comes back whole, commas and ampersand included.
            assertEquals("Tone, 440 Hz, Sine & Co", data.getSongTitle());
        } finally {
            listener.close();
            server.stop();
        }
    }

    @Test
    public void aPageThatIsNoStatusPageGivesMinusOneAndNothingListeningGivesMinusTwo() throws Exception {
        // Backlog 1 and a loopback bind are enough for the single request this test sends.
        final ServerSocket web = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread answer = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = web.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Stops at the blank line that ends the headers.
                    while (request.readLine().length() > 0) {
                        // Read the whole request, so closing sends no reset.
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\n\r\n<html><body><p>Welcome, visitor</p></body></html>")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // The test fails on the missing answer.
                }
            }
        });
        answer.start();
        String badUrl = "http://127.0.0.1:" + web.getLocalPort() + "/stream";
        Recorder recorder = new Recorder();
        // The first run gets the HTML page and records the -1 error.
        run(new StreamMetadataTask(recorder), badUrl);
        // Closing the socket frees the port, so the second run's connection is refused.
        web.close();
        // The port is free now, so nothing answers there.
        run(new StreamMetadataTask(recorder), badUrl);

        // Each failed run records its error first and then a null TrackData: -1 for the wrong page
        // and -2 for no listener.
        assertEquals(badUrl + " -1", recorder.calls.get(0));
        assertNull(recorder.calls.get(1));
        assertEquals(badUrl + " -2", recorder.calls.get(2));
        assertNull(recorder.calls.get(3));
    }
}
