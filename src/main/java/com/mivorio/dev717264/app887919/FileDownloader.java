/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source URI, target path and options from
 * the request, downloadFile resolves the target file and hands it to Downloader.download with a
 * ProgressListener, and the outcome becomes a DOWNLOADED, ERROR or CANCELLED broadcast. Each
 * broadcast copies the request's extras, so receivers get back whatever the caller attached.
 * Cancel requests arrive through onStartCommand on the main thread and reach the worker through
 * volatile fields and the listener's cancelled flag.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Download files.
 */
public class FileDownloader extends IntentService {
    /**
     * Action for a cancel request; onStartCommand acts on it as soon as it arrives, before the
     * superclass queues it.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions, one per stage of a download; each carries EXTRA_FROM_URI along with
     * the request's own extras.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev717264.app887919.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev717264.app887919.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev717264.app887919.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev717264.app887919.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.FileDownloader.broadcast.ERROR";

    /**
     * Request extras; EXTRA_TIMESTAMP also lets a cancel be matched against the running download,
     * and EXTRA_OVERWRITE reads as true when absent.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev717264.app887919.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev717264.app887919.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev717264.app887919.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev717264.app887919.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev717264.app887919.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev717264.app887919.extra.OVERWRITE";
    /**
     * Extras set only on outgoing broadcasts: the error text for ERROR and the byte counts for
     * PROGRESS.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev717264.app887919.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev717264.app887919.extra.TOTAL_BYTES";

    /**
     * Set in onCreate; every broadcast goes through it, so it must exist before any request is
     * handled.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The worker thread writes fromUri and requestTimestamp, and the main thread reads them and
     * sets cancelled, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long requestTimestamp;
    /**
     * Replaced for each download, so a cancel reaches the listener of the transfer in progress; it
     * stays set after that transfer ends.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when the URI or path is missing or an IOException occurs.
     * When toPath is a directory, the file name is guessed from the URI and appended to it. An
     * IllegalArgumentException for a name that cannot be guessed is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent) {
        File result = null;

        if ((fromUri != null) && (toPath != null)) {
            String guessedFileName;
            File toFile = new File(toPath);

            if (toFile.isDirectory()) {
                if ((guessedFileName = URLUtil.guessFileName(fromUri, null, null)) == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, guessedFileName);
            }

            // With overwrite off and the file already present, nothing is fetched and the existing
            // file is returned as the result.
            if (overwrite || (!toFile.exists())) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps Wi-Fi on during the transfer; with reference counting off, the single
                // release in the finally block frees it.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"Mivorio-FileDownloader");

                try {
                    if (wifiLock!= null) {
                        wifiLock.setReferenceCounted(false);

                        // An acquire failure is only logged, and the download proceeds without the
                        // lock.
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toPath2 = toFile.getAbsolutePath();
                    Intent intent = new Intent();

                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Request extras go in first, so the URI and resolved absolute path put after
                    // them replace any extras with the same names.
                    if (requestIntent != null) {
                        intent.putExtras(requestIntent.getExtras());
                    }

                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath2);
                    broadcastManager.sendBroadcast(intent);
                    // The listener gets its own copy of the request so its progress broadcasts
                    // echo the caller's extras.
                    progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Reached only if download returns normally; after an IOException result stays
                    // null, so onHandleIntent sends no DOWNLOADED.
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
                } finally {
                    if ((wifiLock != null) && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }

        return result;
    }

    /**
     * Both helpers copy the request's extras before setting their own, so receivers can tell which
     * request an outcome belongs to.
     */
    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * {@inheritDoc}
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Flags the service and the active listener, so the listener's next onProgress call
        // returns true.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields rather than locals so a cancel on the main thread can compare its URI and
        // timestamp with the running request; a missing timestamp reads as 0.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri != null) && (toPath != null)) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel seen after the transfer takes precedence; otherwise any non-null file,
            // fetched or already present, yields DOWNLOADED.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (file != null) {
                String fromUri = this.fromUri;
                String toPath2 = file.getAbsolutePath();
                Intent intent2 = new Intent();

                intent2.setAction(BROADCAST_DOWNLOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    intent2.putExtras(intent.getExtras());
                }

                intent2.putExtra(EXTRA_FROM_URI, fromUri);
                intent2.putExtra(EXTRA_TO_PATH, toPath2);
                broadcastManager.sendBroadcast(intent2);
            }
        } else {
            // Reached when the request lacks a source URI or target path.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * {@inheritDoc}
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so it can flag a cancel while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();

            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String otherFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A zero on either side skips the check; otherwise the cancel must not predate the
                // request, e.g. a request stamped 1000 ignores a cancel stamped 900 but honours
                // one stamped 1000. An empty URI matches nothing.
                boolean timestampOK = (timestamp == 0L) || (requestTimestamp == 0L) || (timestamp >= requestTimestamp);

                // A cancel request without a URI cancels whatever is running
                if ((otherFromUri == null) || ((otherFromUri.length() > 0) && otherFromUri.equals(fromUri) && timestampOK)) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The intent still goes to the superclass, which queues it for onHandleIntent like any
        // other request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and holds the per-download cancel flag
     * that the main thread sets.
     */
    final class ProgressListener implements Downloader.DownloadCallback {
        boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never below 2097152: a total of 100000000 gives 5000000,
            // while a total of 0 gives 2097152.
            return Math.max((int) (((double) totalBytes) * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();

                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }

            // Reports the cancel flag back to the caller; once it is set, no more PROGRESS
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, both the buffer size and the PROGRESS broadcasts see a total
            // of 0.
            this.totalBytes = totalBytes;
        }
    }

}
