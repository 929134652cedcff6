/*
 * A started service that runs a download queue. Each request intent goes to a single-thread
 * executor. The downloads map, keyed by URI, is the only state shared between the main thread and
 * the worker: a request puts false, a cancel flips it to true only if the URI is still present,
 * and the worker removes it when done. After removing it, the worker asks the main thread whether
 * the map is empty before stopping. Each download broadcasts DOWNLOADING, PROGRESS while reading,
 * then one of DOWNLOADED, CANCELLED or ERROR.
 */
package com.mivorio.dev661033.app886180;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches each requested URI over HTTP into its TO_PATH, one at a time off the main thread, and
 * reports through LocalBroadcastManager. An intent without an action is a download request; the
 * CANCEL action stops that URI's download, queued or running.
 */
public class FileDownloader extends Service {
    /**
     * A single thread, so downloads run strictly in request order, one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Queued and running downloads by URI; the value is true once the download is cancelled.
     */
    private final ConcurrentHashMap<String, Boolean> downloads = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
        // The cancel uses replace, which changes only an existing key, so cancelling a URI that is
        // neither queued nor running adds nothing and has no effect.
        if ("com.mivorio.dev661033.app886180.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The flag is set at once; the download stops at its next read.
            this.downloads.replace(fromUri, true);
        } else if (intent.getAction() == null) {
            // Requesting a URI again while it is queued clears any pending cancel and queues it a
            // second time.
            this.downloads.put(fromUri, false);
            this.executor.execute(() -> download(intent));
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
        File target = new File(request.getStringExtra("com.mivorio.dev661033.app886180.extra.TO_PATH"));
        // The download is written beside its target and replaces it only once complete.
        File part = new File(target.getPath() + ".part");
        String outcome = "DOWNLOADED";
        // A copy of the request, so the error message added on failure does not touch the intent
        // sent with DOWNLOADING.
        Intent result = new Intent(request);
        broadcast("DOWNLOADING", request);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept", request.getStringExtra("com.mivorio.dev661033.app886180.extra.ACCEPT_HEADER"));
                // Checked before getResponseCode, which is the call that connects, so a download
                // cancelled while queued never contacts the server.
                if (isCancelled(fromUri)) {
                    throw new IOException("cancelled");
                }
                int code = connection.getResponseCode();
                // Any status outside 2xx, such as 404, becomes ERROR with the code in the message.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.mivorio.dev661033.app886180.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, so text/html;
                // charset=UTF-8 is checked as text/html. A missing header or a missing list lets
                // the download through.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
                // getContentLength is -1 when the server sends no length, and TOTAL_BYTES then
                // carries that -1.
                long total = connection.getContentLength();
                long progress = 0;
                // Because this starts at 0, the first chunk read always sends a report.
                long lastReport = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // The cancel flag is checked before each read, so a cancel takes effect within
                    // one 8192-byte buffer, or once a blocked read returns.
                    for (int count; !isCancelled(fromUri) && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // Progress is reported at most four times a second.
                        if (System.currentTimeMillis() - lastReport >= 250) {
                            lastReport = System.currentTimeMillis();
                            broadcast("PROGRESS", new Intent(request)
                                    .putExtra("com.mivorio.dev661033.app886180.extra.PROGRESS_BYTES", progress)
                                    .putExtra("com.mivorio.dev661033.app886180.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // The loop may have ended because of a cancel rather than end of stream, so the
                // part file is discarded even when all the reads succeeded.
                if (isCancelled(fromUri)) {
                    throw new IOException("cancelled");
                }
                // An existing target is deleted before the rename. If either step fails, the catch
                // removes the part file and the outcome is ERROR.
                if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
            } finally {
                // Runs on success and failure alike, after try-with-resources has closed both
                // streams.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Every IOException lands here, including the ones thrown above for cancel, status and
            // type, and the partial file is deleted.
            part.delete();
            // The outcome follows the flag, not the exception, so a network error after a cancel
            // is reported as CANCELLED.
            outcome = isCancelled(fromUri) ? "CANCELLED" : "ERROR";
            result.putExtra("com.mivorio.dev661033.app886180.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Removed before the final broadcast, so a cancel that arrives from now on finds nothing
        // to flag.
        this.downloads.remove(fromUri);
        broadcast(outcome, result);
        // Stopping is decided on the main thread, where new requests are queued.
        this.mainHandler.post(() -> {
            // onStartCommand also runs on the main thread, so a request that arrived before this
            // check has already put its URI and keeps the service running.
            if (this.downloads.isEmpty()) {
                stopSelf();
            }
        });
    }

    private boolean isCancelled(String fromUri) {
        // A URI that is not in the map reads as not cancelled.
        return Boolean.TRUE.equals(this.downloads.get(fromUri));
    }

    /**
     * Every broadcast carries all of the request's extras.
     */
    private void broadcast(String outcome, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev661033.app886180.FileDownloader.broadcast." + outcome)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(extras));
    }

    @Override
    public void onDestroy() {
        // Queued downloads are dropped and never send a final broadcast; the worker thread is
        // interrupted.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
