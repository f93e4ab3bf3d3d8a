/*
 * Downloads one URL per queued request to a file or directory on the IntentService worker thread,
 * and reports each stage as a local broadcast that carries the request's own extras.
 * onHandleIntent reads the request, downloadFile holds a Wi-Fi lock while StreamDownloader writes
 * the file, and a BroadcastProgressListener turns byte counts into PROGRESS broadcasts. Cancel
 * requests are handled in onStartCommand on the main thread. They set the shared volatile flags
 * stopped, cancelBroadcast and listener.cancelled, which the worker then reads. The current
 * fromUri and timestamp are kept so that a cancel can be matched to the running download.
 */
package com.caldedex.lagukeroncong;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast method needs it, so none may run before the service is
     * created.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Set by a matching cancel or by onDestroy and never cleared in this instance; the worker
     * checks it after downloadFile returns.
     */
    private volatile boolean stopped;
    /**
     * URL of the request most recently taken by onHandleIntent; a cancel must name this exact URL
     * unless it names none.
     */
    private volatile String fromUri;
    /**
     * Request time of that download, 0 when the request had none; a cancel carrying an earlier
     * time is treated as stale.
     */
    private volatile long timestamp;
    // Set once a cancel request has broadcast CANCELLED, so that the worker does not repeat it.
    private volatile boolean cancelBroadcast;
    /**
     * Listener of the download in progress, kept so onStartCommand and onDestroy can flag it as
     * cancelled from another thread.
     */
    volatile BroadcastProgressListener listener;

    /**
     * Bridges StreamDownloader callbacks to PROGRESS broadcasts, and hands the cancel flag back
     * through the return value of onProgress.
     */
    final class BroadcastProgressListener implements StreamDownloader.DownloadListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        BroadcastProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For a 100 MiB total, 5% is 5,242,880 bytes, above the floor, so progress comes every 5
         * MiB; for 10 MiB, 5% is 524,288, so the 2 MiB floor wins; a total still at 0 also gives 2
         * MiB.
         */
        @Override
        public final int getChunkSize() {
            // Report progress every 5% of the total, but at least every 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(final long currentBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns the downloaded file, or the existing file when overwrite is false, or null when a
     * path is null or the download throws an IOException, which first sends an ERROR broadcast. A
     * directory destination gets a file name guessed from the URL; if none can be guessed, an
     * IllegalArgumentException escapes to the caller.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
        if (fromUri != null) {
            if (toPath != null) {
                final File destination = new File(toPath);
                // If destination is a directory, guess the file name
                final File file;
                if (destination.isDirectory()) {
                    final String filename = URLUtil.guessFileName(fromUri, null, null);
                    if (filename == null) {
                        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                    }
                    file = new File(destination, filename);
                } else {
                    file = destination;
                }

                // If we shouldn't overwrite, look for an existing file
                if (!overwrite && file.exists()) {
                    return file;
                }

                // Keeps the Wi-Fi radio fully on while the transfer runs; the finally block
                // releases it whatever the outcome.
                final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                        WIFI_SERVICE)).createWifiLock(
                        WifiManager.WIFI_MODE_FULL,
                        "Andromo-FileDownloader");
                try {
                    // download the file
                    try {
                        if (wifiLock != null) {
                            // Not reference counted, so the single release below frees it however
                            // many times it was acquired.
                            wifiLock.setReferenceCounted(false);
                            try {
                                wifiLock.acquire();
                            } catch (UnsupportedOperationException e) {
                                // A failed acquire is only logged; the download still goes ahead
                                // without the lock.
                                e.printStackTrace();
                            }
                        }
                        final String name = file.getAbsolutePath();
                        broadcastDownloading(fromUri, name, originalIntent);
                        // A new listener per download, given a copy of the request intent and
                        // published in the field before the transfer starts, so that a cancel
                        // arriving mid-download can reach it.
                        listener = new BroadcastProgressListener(fromUri, new Intent(originalIntent));
                        StreamDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);

                        return file;
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(fromUri, e.getMessage(), originalIntent);
                    }
                } finally {
                    if (wifiLock != null) {
                        // Checked because acquire may have failed, leaving nothing to release.
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }

        return null;
    }

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Each broadcast copies every extra of the request and then sets its own keys, so receivers
     * can tell which request it belongs to, while FROM_URI and the result extras take precedence.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.lagukeroncong.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled, so its next onProgress call returns true.
        this.stopped = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A queued cancel request was handled in onStartCommand and is no download.
        if ("com.caldedex.lagukeroncong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields, not locals, so onStartCommand can compare a cancel request against the
        // download now running.
        fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.caldedex.lagukeroncong.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.caldedex.lagukeroncong.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.caldedex.lagukeroncong.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.caldedex.lagukeroncong.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra, an existing file is overwritten.
        final boolean overwrite = intent.getBooleanExtra("com.caldedex.lagukeroncong.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result so that a cancel during the download wins: CANCELLED is
            // sent instead of DOWNLOADED, even if a file came back, unless a cancel request has
            // sent it already.
            if (stopped) {
                if (!cancelBroadcast) {
                    broadcastCancelled(fromUri, intent);
                }
                return;
            }
            // A null file here means downloadFile already sent ERROR, so nothing more is sent.
            if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // Sent when the URL or the destination is missing; fromUri may itself be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.lagukeroncong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.lagukeroncong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the listener once per chunk, with the running byte count and the total it was given.
     */
    private void broadcastProgress(final String fromUri, final long progress, final long total, final Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.caldedex.lagukeroncong.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.caldedex.lagukeroncong.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.lagukeroncong.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.caldedex.lagukeroncong.extra.TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, which is why a cancel takes effect
        // while the worker is still busy with an earlier download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.caldedex.lagukeroncong.FileDownloader.action.CANCEL")) {
                    // Check timestamp ref for this download request. If this is an old
                    // cancellation, ignore it.
                    String fromUri = intent.getStringExtra("com.caldedex.lagukeroncong.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.caldedex.lagukeroncong.extra.TIMESTAMP", 0);
                    // Stale check: a cancel stamped 800 against a download stamped 900 does not
                    // match, while 900 or 1000 does; a 0 on either side always matches.
                    boolean match = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                    // A cancel without FROM_URI stops whatever is running, and an empty FROM_URI
                    // never matches; otherwise both the URL and the time must match.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                        // Cancel
                        this.cancelBroadcast = true;
                        this.stopped = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        // Stops the service, which in turn runs onDestroy and sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents also pass on to super and are queued like any other intent;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
