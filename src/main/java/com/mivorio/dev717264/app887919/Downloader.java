/*
 * Copies an HTTP response body into a file in 8192-byte reads, after it checks the status code and
 * the MIME type. The caller's DownloadCallback learns the total size first. It then gets progress
 * reports at least getBufferSize() bytes apart, plus one final report, and any of them can stop
 * the copy. The file is deleted unless every byte was copied and no report asked to stop, and the
 * connection is always disconnected.
 */
package com.mivorio.dev717264.app887919;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class Downloader {

    public interface DownloadCallback {
        /**
         * Bytes between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * accept is sent as the Accept header. An HTTP error status, or a response whose MIME type is in
     * unacceptableMimeTypes, throws IOException before anything is written. A download that fails
     * or is stopped by the callback leaves no file behind.
     */
    public static void download(String fromUrl, File toFile, String accept,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        // openConnection does not contact the server; the request goes out at getResponseCode().
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Any status outside 200 to 299 fails here, before the output file is opened, so no
            // file is created.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUrl);

            // "audio/mpeg; charset=x" is compared as "audio/mpeg"
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int index = mimeType.indexOf(';');
                if (index >= 0)
                    mimeType = mimeType.substring(0, index);
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the collection must
                // hold lower-case types to match.
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUrl);
            }

            // 0 when the server sends no length
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            boolean complete = false;
            InputStream in = connection.getInputStream();
            // Opening the output creates toFile, or empties it if it already exists.
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                boolean stop = false;
                int count;
                while (!stop && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // getBufferSize() is read on every pass. Example: with 20000 and full
                    // 8192-byte reads, reports come at 24576 and 49152 bytes.
                    if (progressBytes - reportedBytes >= callback.getBufferSize()) {
                        reportedBytes = progressBytes;
                        stop = callback.onProgress(progressBytes);
                    }
                }
                // The last report also gives a late cancel its chance.
                if (!stop)
                    stop = callback.onProgress(progressBytes);
                // complete is true only when the stream ended and no report asked to stop. An
                // exception from read or write leaves it false, so the partial file is removed.
                complete = !stop;
            } finally {
                in.close();
                out.close();
                if (!complete)
                    toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
