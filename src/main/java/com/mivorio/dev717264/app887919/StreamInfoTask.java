/*
 * Fetches a live stream's status page from the root of the stream's server on the task's worker
 * thread and parses its body into a TrackMetadata. read handles the HTTP connection and returns
 * TrackMetadata.empty() for any reply other than 200. parseStatus works on the page text alone, so
 * it needs no connection.
 */
package com.mivorio.dev717264.app887919;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html at the root of the stream's server. Its
 * body holds seven comma-separated values: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String url) throws IOException {
        // The absolute path resolves against the stream URL's host and port, so a stream at
        // /stream or at /live/x both lead to /7.html at the server root.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
        try {
            // SHOUTcast serves the audio itself, not the page, unless the client names a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each give up after 15 seconds; the resulting
            // SocketTimeoutException is an IOException, which the base task turns into the empty
            // result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped, and the body tags and values are then searched for
                    // in the joined text.
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parseStatus(page.toString());
        } finally {
            connection.disconnect();
        }
    }

    /** The values of a 7.html page, or TrackMetadata.empty() if it does not hold all seven. */
    static TrackMetadata parseStatus(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start) {
            return TrackMetadata.empty();
        }
        // The song title comes last and may itself contain commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven values means the page does not have the expected layout.
        if (values.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            // For example, 5,1,9,32,4,128,Live Song gives current listeners 5, status 1, peak 9,
            // max 32, unique 4, bitrate 128 and title Live Song, and a title such as a,b stays
            // whole.
            TrackMetadata metadata = new TrackMetadata(values[6].trim());
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
