/*
 * Downloads one URL per queued intent to a file on the IntentService worker thread, and reports
 * start, progress, completion, cancellation and errors as broadcasts that carry FROM_URI.
 * onHandleIntent reads the request extras and calls download. download resolves the target file,
 * holds a Wi-Fi lock and streams the response through HttpDownloader with a ProgressListener.
 * Cancel commands arrive in onStartCommand on the main thread. It sets the shared volatile flag
 * and the current listener's flag, and matches the request against sourceUri, which the worker
 * thread writes.
 */
package com.mivorio.dev270583.app691654;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * IntentService will receive the Intents, launch a worker thread, and stop the
 * service as appropriate.
 * <p/>
 */
public class FileDownloader extends IntentService {

    /**
     * Replaced on each download. It is kept in a field so that onStartCommand and onDestroy can
     * reach the listener of the running download.
     */
    ProgressListener listener;
    /**
     * Set by a matching cancel command or by onDestroy. After download returns, it is checked
     * first, so it decides between the cancelled and completed broadcasts.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri; // used to validate a cancel command
    /**
     * Creates an IntentService.
     */
    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    public static final String DOWNLOAD_BROADCAST_ACTION = "com.mivorio.dev270583.app691654.FileDownloader.broadcast.DOWNLOADED";
    public static final String DOWNLOADING_BROADCAST_ACTION = "com.mivorio.dev270583.app691654.FileDownloader.broadcast.DOWNLOADING";
    public static final String PROGRESS_BROADCAST_ACTION = "com.mivorio.dev270583.app691654.FileDownloader.broadcast.PROGRESS";
    public static final String CANCELLED_BROADCAST_ACTION = "com.mivorio.dev270583.app691654.FileDownloader.broadcast.CANCELLED";
    public static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev270583.app691654.FileDownloader.broadcast.ERROR";
    // Bundle keys used in resulting broadcasts
    public static final String FROM_URI = "com.mivorio.dev270583.app691654.extra.FROM_URI";
    public static final String TO_PATH = "com.mivorio.dev270583.app691654.extra.TO_PATH";
    public static final String PROGRESS_BYTES = "com.mivorio.dev270583.app691654.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "com.mivorio.dev270583.app691654.extra.TOTAL_BYTES";
    public static final String AUTOPLAY = "com.mivorio.dev270583.app691654.extra.AUTOPLAY";
    public static final String ERROR_MESSAGE = "com.mivorio.dev270583.app691654.extra.ERROR_MESSAGE";
    // Bundle keys used with service intents
    private final static String packageName = "com.mivorio.dev270583.app691654";
    /**
     * Delivered as a start intent and handled in onStartCommand, not by the worker thread.
     */
    public static final String CANCEL_ACTION = packageName + ".FileDownloader.action.CANCEL";
    private static final String ACCEPT_HEADER_EXTRA = packageName + ".extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA = packageName + ".extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * When absent, onHandleIntent treats overwrite as true.
     */
    private static final String OVERWRITE_EXTRA = packageName + ".extra.OVERWRITE";

    /**
     * Returns the written file, or the existing file when overwriting is off. Returns null on
     * failure, after sending an error broadcast.
     */
    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwriteExisting) {

        if (fromUri == null || toPath == null) {
            return null;
        }
        File outputFile = new File(toPath); // if directory determine filename from fromUri
        if (outputFile.isDirectory()) {
            String fn = URLUtil.guessFileName(fromUri, null, null);
            if (fn != null)
                outputFile = new File(outputFile, fn);
            else {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file counts as success without any network access or downloading broadcast,
        // so the caller still sends the completion broadcast.
        if (!overwriteExisting && outputFile.exists()) {
            return outputFile;
        }
        boolean downloaded = false;

        // Non-reference-counted, so a single release frees the lock. A failed acquire is only
        // logged, and the download goes ahead without the lock.
        WifiManager.WifiLock wifiLocker = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLocker != null) {
                wifiLocker.setReferenceCounted(false);
                try {
                    wifiLocker.acquire();
                } catch (UnsupportedOperationException uOpe) {
                    uOpe.printStackTrace();
                }
            }
            // notify starting
            String uri = fromUri;
            String path = outputFile.getAbsolutePath();
            // Sent before the connection opens, with the resolved absolute path rather than the
            // requested one.
            sendDownloadingBroadcast(uri, path);
            // The field is published before the transfer starts, so a cancel can flag this
            // listener.
            listener = new ProgressListener(fromUri);
            ProgressListener progressListener = listener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection yields an error broadcast with a null message, and download
            // returns null.
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // Raised as an IOException so that the handler below sends the error broadcast
                    // carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, outputFile, progressListener);
                // Reached only if downloadToFile returns without throwing.
                downloaded = true;
            } else {
                sendErrorBroadcast(fromUri, null);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            sendErrorBroadcast(fromUri, ioe.getMessage());
        } finally {
            // The held check covers the case where acquire failed.
            if (wifiLocker != null && wifiLocker.isHeld())
                wifiLocker.release();
        }

        if (downloaded) {
            return outputFile;
        } else {
            return null;
        }
    }

    private void sendErrorBroadcast(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST_ACTION);
        intent.putExtra(FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(PROGRESS_BYTES, progressBytes);
        intent.putExtra(TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags the listener too, so the next onProgress call returns true to HttpDownloader.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Written before downloading so that cancel commands arriving on the main thread can
        // compare against it.
        sourceUri = intent.getStringExtra(FROM_URI);
        String toUri = intent.getStringExtra(TO_PATH);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
        boolean overwriteExisting = intent.getBooleanExtra(OVERWRITE_EXTRA, true);
        if (sourceUri != null && toUri != null) {
            File outputFile = download(sourceUri, toUri, acceptHeader, unacceptableMimeTypes, overwriteExisting);
            // A cancelled run reports cancellation here even when a file was returned.
            if (cancelled) {
                sendCancelledBroadcast(sourceUri);
            } else if (outputFile != null) {
                // Copied from the request into the completion broadcast. It defaults to false.
                boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                String fromUri = sourceUri;
                String toPath = outputFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(DOWNLOAD_BROADCAST_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FROM_URI, fromUri);
                broadcastIntent.putExtra(TO_PATH, toPath);
                broadcastIntent.putExtra(AUTOPLAY, autoplay);
                sendBroadcast(broadcastIntent);
            }
        } else {
            // Either path missing ends up here. The error's FROM_URI may then be null.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel command is honoured without a source uri or for the download in progress
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(CANCEL_ACTION)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    sendCancelledBroadcast(sourceUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards HttpDownloader's callbacks as progress broadcasts for one source URI, and hands the
     * cancel flag back to the download loop.
     */
    private final class ProgressListener implements HttpDownloader.ProgressCallback {

        private String sourceUri;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        @Override
        public boolean onProgress(long bytesDownloaded) {
            // Progress broadcasts stop once the listener is cancelled. The returned flag tells
            // HttpDownloader that cancellation was requested.
            if (!cancelled)
                sendProgressBroadcast(sourceUri, bytesDownloaded, totalBytes);
            return cancelled;
        }

        @Override
        public void addTotalBytes(long bytes) {
            // Accumulates across calls, for example 1000 and then 500 gives 1500. It stays 0 in
            // progress broadcasts until a total is reported.
            totalBytes += bytes;
        }

    }

}
