package com.melroVex.CM.music;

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
 * Downloads FROM_URI into TO_PATH on a worker thread. Every broadcast carries all the request's
 * extras, which AudioCacheService reads back.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.example.CM.music.FileDownloader.broadcast.";

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (!intent.getBooleanExtra("com.example.CM.music.extra.OVERWRITE", false) && file.exists()) {
            broadcastError(intent, "File already exists: " + file);
            return;
        }
        broadcast(new Intent(BROADCAST + "DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.example.CM.music.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.example.CM.music.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (cancelled) break;
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast(new Intent(BROADCAST + "PROGRESS")
                            .putExtra("com.example.CM.music.extra.PROGRESS_BYTES", done)
                            .putExtra("com.example.CM.music.extra.TOTAL_BYTES", total), intent);
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(new Intent(BROADCAST + "CANCELLED"), intent);
            } else {
                broadcast(new Intent(BROADCAST + "DOWNLOADED"), intent);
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
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message), request);
    }

    private void broadcast(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A download still running when the service is stopped ends CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
