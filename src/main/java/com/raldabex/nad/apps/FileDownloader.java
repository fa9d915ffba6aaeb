/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage through
 * broadcast intents. onHandleIntent takes queued requests one at a time, reads their extras and
 * passes them to downloadFile. downloadFile holds a Wi-Fi lock and hands the transfer to
 * HttpHelper with a ProgressReporter. onStartCommand runs on the main thread, so a CANCEL request
 * takes effect at once: it sets the shared volatile flags that the worker checks. That worker
 * check happens in onHandleIntent when downloadFile returns.
 */
package com.raldabex.nad.apps;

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

public class FileDownloader extends IntentService {

    /**
     * Written on the worker thread for each request and read on the main thread by onStartCommand,
     * hence volatile.
     */
    private volatile String sourceUri; // compared against incoming CANCEL messages
    /**
     * Set from the main thread by a cancel or by onDestroy, and cleared for each new download.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every download that reaches the transfer stage, and null before the first one,
     * so readers must null-check it.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwriting is off. Returns
     * null for a null argument or after any IOException, which has already been broadcast as an
     * error. An IllegalArgumentException from filename guessing is not caught here.
     */
    private File downloadFile(String uri, String targetPath, String acceptHeader, Collection unacceptableTypes, boolean overwriteExisting) {
        if (uri == null || targetPath == null) return null;
        File targetFile = new File(targetPath);
        // If targetPath is a directory then guess a filename from the URI and create a new File based on it.
        if (targetFile.isDirectory()) {
            // For example, a URI ending in "/media/song.mp3" yields "song.mp3" inside the given
            // directory.
            String defaultFilename = URLUtil.guessFileName(uri, null, null);
            if (defaultFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, defaultFilename);
        }

        // An existing file is reported as downloaded without opening a connection or sending
        // DOWNLOADING.
        if (!overwriteExisting && targetFile.exists()) return targetFile;

        // Acquire wifi lock
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {

            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block fully undoes
                // this acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = targetFile.getAbsolutePath();
            broadcastDownloading(uri, absolutePath);
            // Kept in a field so a cancel arriving on the main thread can flag this
            // reporter mid-transfer.
            progressReporter = new ProgressReporter(this, uri);

            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // Passes timeouts of 30,000 and 60,000 milliseconds; the null argument leaves that
            // parameter unset.
            HttpURLConnection urlConnection = HttpHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (urlConnection != null) {
                // A null list turns off content-type filtering. A rejected type throws
                // FileNotFoundException, which is an IOException, so it reaches the same error
                // broadcast below.
                if (unacceptableTypes == null || !HttpHelper.hasUnacceptableContentType(urlConnection, unacceptableTypes)) {
                    HttpHelper.download(urlConnection, targetFile, progressReporter);
                } else {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage());
            return null;
        } finally {
            // Runs on success and on failure, so the lock never outlives the transfer.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return targetFile;
    }

    private void broadcastDownloading(String sourceUri, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", sourceUri);
        intent.putExtra("com.raldabex.nad.apps.extra.TO_PATH", targetPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String sourceUri, String targetPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", sourceUri);
        intent.putExtra("com.raldabex.nad.apps.extra.TO_PATH", targetPath);
        intent.putExtra("com.raldabex.nad.apps.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String sourceUri) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", sourceUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String sourceUri, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", sourceUri);
        intent.putExtra("com.raldabex.nad.apps.extra.ERROR_MESSAGE", errorMsg);
        sendBroadcast(intent);
    }

    /**
     * Package-visible, unlike the other broadcast helpers, so code outside this class can send
     * progress for a URI.
     */
    final void broadcastProgress(String sourceUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.raldabex.nad.apps.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raldabex.nad.apps.extra.FROM_URI", sourceUri);
        intent.putExtra("com.raldabex.nad.apps.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.raldabex.nad.apps.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active reporter so an in-flight transfer sees the stop
        // before the service is torn down.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand; it is queued only so the service stops
        // once its queue is done.
        if ("com.raldabex.nad.apps.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Cleared so that a cancel aimed at an earlier request does not suppress this one's
        // result.
        cancelled = false;
        sourceUri = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.raldabex.nad.apps.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.raldabex.nad.apps.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.raldabex.nad.apps.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.raldabex.nad.apps.extra.OVERWRITE", true);
        if (sourceUri != null && targetPath != null) {
            File downloadedFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableTypes, overwriteExisting);
            // The cancel flag wins over the result, so a cancelled request never sends DOWNLOADED
            // even if a file came back.
            if (cancelled) {
                broadcastCancelled(sourceUri);
            } else {
                // A null result means the error was already broadcast in downloadFile, so nothing
                // more is sent.
                if (downloadedFile != null) {
                    boolean autoplay = intent.getBooleanExtra("com.raldabex.nad.apps.extra.AUTOPLAY", false);
                    broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), autoplay);
                }
            }
        } else {
            // Reached when the URI or the target path extra is missing; sourceUri may be null in
            // this broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.raldabex.nad.apps.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.raldabex.nad.apps.extra.FROM_URI");
                    // A cancel with no URI stops whatever is running, and an empty URI stops
                    // nothing. Otherwise the URI must equal the current download's: "a" cancels
                    // only while sourceUri is "a".
                    if (uri == null || (uri.length() > 0 && uri.equals(sourceUri))) {
                        cancelled = true;
                        if (progressReporter != null) progressReporter.cancelled = true;
                        broadcastCancelled(sourceUri);
                    }
                }
            }
        }
        // The superclass queues every intent, including a CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
