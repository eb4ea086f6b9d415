package com.pelverel.lagupsssleman;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of the SHOUTcast (v1) server of a live stream from its /7.html page, whose
 * body is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 * <p>
 * On failure the listener first gets onError(url, code), when it is a Callback, and then
 * onTrackData(null). The codes: -1 the page is not a status page, -2 nothing answered (I/O
 * error or timeout, worth another try), -3 not an http(s) URL or the server refused the page
 * (status other than 200). The screens remember the URL on -1 and -3 and never ask it again.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackData> {

    /** A listener that also hears why a lookup failed. */
    interface Callback extends MetadataTask.Listener {
        /**
         * Called before onTrackData(null) when a lookup fails.
         *
         * @param url  the stream URL the task was given, unchanged
         * @param code -1, -2 or -3, see the class comment
         */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final MetadataTask.Listener listener;
    private String url;
    private int errorCode;

    StreamMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackData doInBackground(String... urls) {
        url = urls[0];
        URL statusPage;
        try {
            URL stream = new URL(url);
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                errorCode = -3;
                return null;
            }
            statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            errorCode = -3;
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            TrackData trackData = parse(page.toString());
            if (trackData == null) {
                errorCode = -1;
            }
            return trackData;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The TrackData of a /7.html page, or null when it is not one. The title is the seventh
     * field and may hold commas itself; its HTML entities are decoded.
     */
    private static TrackData parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = Html.fromHtml(fields[6]).toString();
        // Page order: current, status, peak, max, unique, bitrate, title.
        return new TrackData(values[1], values[0], values[4], values[2], values[3], values[5],
                songTitle);
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        if (trackData == null && listener instanceof Callback) {
            ((Callback) listener).onError(url, errorCode);
        }
        listener.onTrackData(trackData);
    }
}
