/*
 * Robolectric tests that drive AudioCacheService through the AppStart helper against a local HTTP
 * server, then check the status broadcasts, cached file, notification progress and foreground
 * state that follow. Each test opens its own cache by name and queues downloads, either by
 * starting the service with an intent or through the bound AudioCacheApi. Each then calls
 * start.run() so the queued work finishes before the asserts. The server's replies depend on the
 * path, which lets the error test ask for a page or a missing file.
 */
package com.melroVex.CM.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melroVex.CM.music.CacheItem.State;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] SONG = new byte[20000];

    private HttpServer server;
    private String base;
    private AppStart start;

    @Before
    public void setUp() throws Exception {
        // Each byte takes its index cast to byte, so the content runs 0..127 then -128..-1 and
        // repeats; a truncated or zero-filled file fails the byte-for-byte comparison.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system pick a free port, and the chosen one is read back into base, so
        // parallel runs never fight over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get a small page typed text/html, and all others get SONG as
            // audio/mpeg; any path containing "missing" gets a 404 but still carries the body, so
            // the status code alone must make the download fail.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        start = new AppStart();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The explicit component sends the intent straight to AudioCacheService, with the URL doubling
     * as the cache key in EXTRA_FROM_URI.
     */
    private Intent intent(String action, String url) {
        return new Intent(action, null, start.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    /**
     * Keeping only status changes whose EXTRA_FILE matches the key, in arrival order, yields the
     * sequence of states one URL passed through.
     */
    private List<String> states(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : start.received(AudioCacheService.BCAST_STATUS_CHANGE))
            if (key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
                states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return states;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        AudioCacheService service = start.startCache("c6");
        NotificationManager manager = (NotificationManager) start.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.CM.music.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download starts and snapshots the notification on
        // every progress broadcast, so the last snapshot shows the final progress, expected to
        // equal the 20000-byte length.
        LocalBroadcastManager.getInstance(start.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // The autoplay intent's "play" action is what the broadcast check further down looks for,
        // proving the service fired it once the file was ready.
        PendingIntent autoplay = PendingIntent.getBroadcast(start.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String url = base + "song.mp3";
        start.start(intent(AudioCacheService.ACTION_DOWNLOAD, url)
                .putExtra("com.example.CM.music.extra.AUTOPLAY", true)
                .putExtra("com.example.CM.music.extra.AUTOPLAY_INTENT", autoplay));

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertEquals(1, start.received(AudioCacheService.BCAST_DOWNLOADING).size());
        assertEquals(1, start.received(AudioCacheService.BCAST_DOWNLOADED).size());
        AudioCacheApi api = start.bind();
        assertTrue(api.getItem(url).pinned);
        assertArrayEquals(SONG, Files.readAllBytes(new File(api.getFilePath(url)).toPath()));
        Notification last = progress.get(progress.size() - 1);
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("play", shadowOf(start.app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, start.received(AudioCacheService.BCAST_SAVED).size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // the same key again: its file is there
        assertTrue(api.enqueueDownload(url));
        start.run();
        assertEquals(1, start.received(AudioCacheService.BCAST_ALREADY_IN_CACHE).size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersEndInError() {
        start.startCache("c6e");
        AudioCacheApi api = start.bind();
        // Both answers must end with the item in ERROR and an empty file path.
        for (String url : new String[]{base + "page.html", base + "missing.mp3"}) {
            assertTrue(api.enqueueDownload(url));
            start.run();
            assertEquals(State.ERROR, api.getItem(url).state);
            assertEquals("", api.getFilePath(url));
        }
        assertEquals(3, start.received(AudioCacheService.BCAST_ERROR).size());
    }

    @Test
    public void offlineStartsNoDownload() {
        AudioCacheService service = start.startCache("c6o");
        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY set marks the device offline, so
        // enqueueDownload refuses and the service leaves the foreground.
        start.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        start.run();
        try {
            assertFalse(start.bind().enqueueDownload(base + "song.mp3"));
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            // ConnectivityChecker.isOnline() is static, so the finally block restores connectivity
            // even when an assert fails, keeping later tests online.
            start.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            start.run();
        }
        assertTrue(ConnectivityChecker.isOnline());
    }

    @Test
    public void downloadForAFormerCacheFileEndsInThatFile() {
        AudioCacheService service = start.startCache("c7a");
        String url = base + "song.mp3";
        assertTrue(start.bind().enqueueDownload(url));
        // The download is queued against c7a but runs after c7b is opened; it still completes, yet
        // the file is recorded in c7a, which is checked by reopening it.
        service.openCache("c7b", false);
        start.run();
        assertEquals(1, start.received(AudioCacheService.BCAST_DOWNLOADED).size());
        assertFalse(service.isDownloaded(url));

        service.openCache("c7a", false);
        assertTrue(service.isDownloaded(url));
        assertTrue(start.app.getFileStreamPath("c7a").exists());
    }

    @Test
    public void deletesADownload() {
        start.startCache("c8");
        AudioCacheApi api = start.bind();
        String url = base + "song.mp3";
        api.enqueueDownload(url);
        start.run();
        String path = api.getFilePath(url);

        // Deleting removes the file, returns the item to READY unpinned, and BCAST_DELETED reports
        // the removed path in EXTRA_TO_PATH.
        start.start(intent(AudioCacheService.ACTION_DELETE, url));
        assertFalse(new File(path).exists());
        assertEquals(State.READY, api.getItem(url).state);
        assertFalse(api.getItem(url).pinned);
        assertEquals(path, start.received(AudioCacheService.BCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
