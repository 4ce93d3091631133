/*
 * One download runs per intent on the worker thread. An existing target is refused unless
 * OVERWRITE is set, then the HTTP status and content type are checked. The body is copied in 64
 * KiB chunks, with PROGRESS sent after each. A partly written file is deleted on error or
 * cancellation, and the only state shared across threads is the cancelled flag set in onDestroy.
 */
package com.cyritix.loudalarms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * request's extras, so its receiver gets FROM_URI, TO_PATH and the AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT it was started with. A download stopped by the service's end is CANCELLED.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile so the worker thread sees onDestroy's write from the main thread; once set it stays
     * set.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String result, Intent extras) {
        Intent intent = new Intent("com.cyritix.loudalarms.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra("com.cyritix.loudalarms.extra.TO_PATH"));
        // Sent before any check, so even a refused request broadcasts DOWNLOADING before ERROR.
        broadcast("DOWNLOADING", request);
        String error = null;
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            if (file.exists() && !request.getBooleanExtra("com.cyritix.loudalarms.extra.OVERWRITE", false)) {
                throw new IOException(file + " exists");
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.cyritix.loudalarms.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.cyritix.loudalarms.extra.ACCEPT_HEADER"));
            // Any status other than 200, even another 2xx, counts as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Parameters after ';' are dropped, so audio/wav; charset=x compares as audio/wav; a
            // missing type becomes the text null.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cyritix.loudalarms.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length, and receivers get that as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // Set just before the file is opened, so the deletion below covers only a file this
            // run may have created or truncated; a refused existing file is left alone.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    broadcast("PROGRESS", new Intent(request)
                            .putExtra("com.cyritix.loudalarms.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.cyritix.loudalarms.extra.TOTAL_BYTES", total));
                }
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // An error wins over cancellation: a failed read after onDestroy still ends in ERROR,
        // while a clean stop mid-stream ends in CANCELLED with the file deleted.
        if (writing && (error != null || cancelled)) {
            file.delete();
        }
        if (error != null) {
            broadcast("ERROR", new Intent(request).putExtra("com.cyritix.loudalarms.extra.ERROR_MESSAGE", error));
        } else {
            broadcast(cancelled ? "CANCELLED" : "DOWNLOADED", request);
        }
    }
}
