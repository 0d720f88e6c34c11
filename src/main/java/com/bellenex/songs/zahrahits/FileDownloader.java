/*
 * Handles one download per intent on the IntentService worker thread, so later requests wait their
 * turn. It checks the target, sends the request, validates the status code and content type, then
 * streams the body in 16 KB chunks and broadcasts PROGRESS after each one. onDestroy sets the
 * volatile destroyed flag, and the copy loop reads it between chunks to stop early and delete the
 * partial file. The writing flag marks when the target may hold partial data, so a failure deletes
 * the file only after that point and never deletes a file that was refused earlier.
 */
package com.bellenex.songs.zahrahits;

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
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, asking for the ACCEPT_HEADER types. An HTTP error, a
 * reply of one of the UNACCEPTABLE_MIME_TYPES, or a file already at TO_PATH without OVERWRITE is
 * an error. Broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, ERROR (ERROR_MESSAGE), and CANCELLED when the service is destroyed
 * mid-download; each carries the extras it was started with.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra name read or written here.
     */
    private static final String EXTRA = "com.bellenex.songs.zahrahits.extra.";
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(String event, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bellenex.songs.zahrahits.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            // An existing file is kept unless OVERWRITE is true, and this check runs before any
            // network use.
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
                throw new IOException("File exists: " + file);
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any code other than 200, even another 2xx such as
            // 206, is treated as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg"; a missing type or a missing list skips the check.
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable type: " + type);
            // Is -1 when the server sends no length, and is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            broadcast("DOWNLOADING", intent);
            // Set before the output stream is opened, because opening it truncates the target;
            // from this point on, a failure deletes the file.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at end of stream, and the destroyed check between chunks lets
                // onDestroy stop the copy after the chunk in progress.
                for (int n = in.read(buffer); (n >= 0) && !destroyed; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // Each chunk gets a new Intent that copies the request's extras and adds the
                    // byte counts; for example, a 40000-byte body gives PROGRESS events with
                    // 16384, 32768 and 40000.
                    broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Reached both at end of stream and when the loop stopped because of destroyed; the
            // flag decides which broadcast is sent.
            if (destroyed) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            if (writing)
                file.delete();
            // e.toString() gives the exception class and message, for example
            // "java.io.IOException: HTTP 404 Not Found".
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, which quits the service's looper; an onHandleIntent already
        // running keeps going until the loop reads this flag.
        destroyed = true;
        super.onDestroy();
    }
}
