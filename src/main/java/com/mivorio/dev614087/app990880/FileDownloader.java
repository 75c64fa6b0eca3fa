/*
 * Runs file downloads one request at a time on an IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URI, destination path and
 * options from the request. downloadFile resolves the target file, holds a Wi-Fi lock and hands
 * the transfer to DownloadHelper, with a ProgressListener relaying progress. Cancel requests are
 * handled in onStartCommand on the main thread, which sets volatile flags that the worker and the
 * listener read. Broadcasts copy the request's extras when there is a request, so receivers can
 * tell downloads apart.
 */
package com.mivorio.dev614087.app990880;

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

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app990880.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app990880.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app990880.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app990880.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev614087.app990880.FileDownloader.broadcast.PROGRESS";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app990880.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app990880.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app990880.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app990880.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app990880.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app990880.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app990880.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app990880.extra.TOTAL_BYTES";

    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while the worker
     * thread reads it.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download, so a cancel reaches the listener of the transfer currently
     * running.
     */
    ProgressListener progressListener;
    /**
     * timestamp and fromUri describe the download in progress; onHandleIntent sets them and
     * onStartCommand matches cancel requests against them.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private File downloadFile(String uri, String path, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri == null || path == null)
            return null;

        File destFile = new File(path);
        // For a directory the file name is guessed from the URI. The IllegalArgumentException is
        // not caught below, so it leaves onHandleIntent without any broadcast.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            destFile = new File(destFile, filename);
        }

        // An existing file is returned without contacting the server, so the caller still
        // broadcasts DOWNLOADED for it.
        if (!overwrite && destFile.exists())
            return destFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL,
                "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);

                // A failed acquire is only logged and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destPath = destFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first so the URI and resolved path added after them replace
            // same-named request values, e.g. a directory TO_PATH becomes the full file path.
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, destPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // The listener gets a copy of the request so its progress broadcasts carry the same
            // extras.
            progressListener = new ProgressListener(uri, new Intent(intent));

            DownloadHelper.download(uri, destFile, acceptHeader,
                    unacceptableMimeTypes, progressListener);
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();

            broadcastError(uri, e.getMessage(), intent);

            return null;
        } finally {
            // isHeld is checked because acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String error, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a download still running on the worker stop broadcasting
        // progress and end up reported as cancelled.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand and only reach here because they
        // are also queued.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Kept in volatile fields so onStartCommand, running on the main thread, can compare
        // cancel requests with this download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Missing option means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The ERROR broadcast is sent even when the URI itself is null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destFile = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableMimeTypes, overwrite, intent);

        // Checked before the null result so a cancelled download is reported as CANCELLED and
        // never as DOWNLOADED, whatever downloadFile returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (destFile == null)
            return;

        String destPath = destFile.getAbsolutePath();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, destPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side skips the ordering check; otherwise a cancel
                // stamped 100 against a current download stamped 200 is treated as stale and
                // ignored.
                boolean inOrder = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // a cancel without a URI always applies; otherwise it must name the current download
                boolean matches = cancelUri == null
                        || cancelUri.length() > 0
                        && cancelUri.equals(fromUri)
                        && inOrder;
                if (matches) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // The cancel intent is still passed to super, so it is also queued;
                    // onHandleIntent skips it.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements DownloadHelper.ProgressCallback {
        /**
         * Set by the service from the main thread and read on the worker thread in onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays zero until setTotalBytes is called, and computeBufferSize then returns the
         * minimum.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For 100,000,000 total bytes this gives 5,000,000. At 40,000,000 or below, 5% is at most
         * 2,000,000, so 2097152 is returned.
         */
        @Override
        public final int computeBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) ((double) totalBytes * 0.05),
                    2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, it returns true without sending any further progress broadcast.
            if (cancelled)
                return cancelled;

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // The flag is read again after sending, so a cancel that arrives during the broadcast
            // is reported to the caller on this call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
