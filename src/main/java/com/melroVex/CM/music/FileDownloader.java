/*
 * Each request goes through these steps: refuse an existing file unless OVERWRITE is set, announce
 * DOWNLOADING, check the HTTP status and the content type, then stream 8 KiB at a time with a
 * PROGRESS broadcast per chunk. It ends in DOWNLOADED, CANCELLED or ERROR. The connection is
 * always disconnected in finally.
 */
package com.melroVex.CM.music;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH on a worker thread. Every broadcast carries all the request's
 * extras, which AudioCacheService reads back; a download stopped before its end is CANCELLED.
 */
public class FileDownloader extends BroadcastingService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // OVERWRITE defaults to false, so without it an existing file ends in ERROR before any
        // network use.
        if (!intent.getBooleanExtra("com.example.CM.music.extra.OVERWRITE", false) && file.exists()) {
            broadcastError(intent, "File already exists: " + file);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.example.CM.music.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, including 3xx, ends in ERROR with the status code and
            // message.
            if (status < 200 || status > 299) {
                broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.CM.music.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased: text/html;
            // charset=UTF-8 is tested as text/html, so list entries must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, and receivers get
            // that value as it is.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream. A stop is noticed only between chunks,
                // and the chunk just read is then not written.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // One broadcast per chunk: a 4,194,304-byte file gives at least 512 PROGRESS
                    // broadcasts, each also carrying all the request's extras.
                    broadcast(new Intent()
                            .putExtra("com.example.CM.music.extra.PROGRESS_BYTES", done)
                            .putExtra("com.example.CM.music.extra.TOTAL_BYTES", total), "PROGRESS", intent);
                }
            }
            if (cancelled) {
                // The try-with-resources has already closed both streams, so the partial file can
                // be deleted here.
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // A partial file is removed.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message), "ERROR", request);
    }
}
