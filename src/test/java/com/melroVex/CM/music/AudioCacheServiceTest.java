/*
 * Tests AudioCacheService end to end through AppStart. Each test gets a fresh AppStart in setUp
 * and starts the service on its own cache file name. It then acts through the bound API or started
 * intents and checks the broadcasts heard and the files written. writeCacheFile prepares a saved
 * cache beforehand so that a start can open it.
 */
package com.melroVex.CM.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melroVex.CM.music.CacheItem.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private AppStart start;

    @Before
    public void setUp() {
        // A new AppStart per test clears the static cache and broadcast singletons, so no test
        // sees another test's services or broadcasts.
        start = new AppStart();
    }

    private void writeCacheFile(String filename, String key, State state) throws Exception {
        // Writes one pinned item with path /music/ plus the key, progress 42 and the given state
        // to an app file, like a cache saved by an earlier run.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCachePath(key, "/music/" + key);
        map.setPinned(key, true);
        map.setProgress(key, 42, state);
        map.write(start.app, filename);
    }

    private Intent intent(String action) {
        return new Intent(action, null, start.app, AudioCacheService.class);
    }

    @Test
    public void startSetsUpChannelMapAndReceivers() {
        AudioCacheService service = start.startCache("c1");
        NotificationManager manager = (NotificationManager) start.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", manager.getNotificationChannel(AudioCacheService.CHANNEL_ID).getName());
        assertNotNull(service.currentMap);
        // the loader receiver answers the load of a missing file
        assertEquals(1, start.received(AudioCacheService.BCAST_ERROR).size());
    }

    @Test
    public void boundClientUsesTheCache() {
        AudioCacheService service = start.startCache("c2");
        AudioCacheApi api = start.bind();
        // Binding yields the very service object, so the API and the service share one map.
        assertSame(service, api);
        api.updateItem("song", 50, State.QUEUED);
        assertEquals(State.QUEUED, api.getItem("song").state);
        assertEquals(50, api.getItem("song").progress);
        assertFalse(api.isCached("song"));
        assertTrue(api.getCacheDirectory().endsWith("Music"));
    }

    @Test
    public void opensAnExistingCacheFileAndReportsAMissingOne() throws Exception {
        writeCacheFile("c3", "song", State.DOWNLOADED);
        AudioCacheService service = start.startCache("c3");
        AudioCacheApi api = start.bind();
        assertEquals("c3", start.received(AudioCacheService.BCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(api.isDownloaded("song"));
        assertEquals("/music/song", api.getCachePath("song"));
        // The test expects the stored cache path back, while getFilePath gives an empty string for
        // this item.
        assertEquals("", api.getFilePath("song"));

        start.app.deleteFile("c3");
        // The current file is gone now, so loading it again is reported by one error broadcast.
        start.start(intent(AudioCacheService.ACTION_LOAD_CACHE));
        assertEquals(1, start.received(AudioCacheService.BCAST_ERROR).size());

        // a file that is not current loads, and loads again once it is
        writeCacheFile("c3b", "other", State.DOWNLOADED);
        start.start(intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "c3b"));
        service.openCache("c3b", false);
        start.start(intent(AudioCacheService.ACTION_LOAD_CACHE));
        assertEquals(2, start.received(AudioCacheService.BCAST_LOADED).size());
    }

    @Test
    public void savesTheCacheAndReadsItBack() throws Exception {
        start.startCache("c4");
        AudioCacheApi api = start.bind();
        api.setPinned("song", true);
        api.updateItem("song", 7, State.DOWNLOADED);
        start.start(intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertEquals(1, start.received(AudioCacheService.BCAST_SAVED).size());

        // nothing changed since the save
        Thread.sleep(2);
        start.start(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra("com.example.CM.music.extra.ONLY_IF_CHANGED", true));
        assertEquals(1, start.received(AudioCacheService.BCAST_SAVED).size());

        // a new process opens the saved file afresh
        start = new AppStart();
        // The same file name is opened in a new process, so the item can only come from the saved
        // file.
        start.startCache("c4");
        CacheItem item = start.bind().getItem("song");
        assertEquals(State.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(7, item.progress);
    }

    @Test
    public void aChangeWhileTheSaveRunsIsSavedNextTime() throws Exception {
        // runs once the saver has written the file, before the cache service hears of it
        IntentFilter filter = new IntentFilter("com.example.CM.music.AudioCacheSaver.broadcast.SAVED");
        // The default category is added as in AppStart, so broadcasts sent with it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after setUp made a new AppStart, whose constructor drops the previous
        // LocalBroadcastManager instance. Registering earlier would attach to the dropped one.
        LocalBroadcastManager.getInstance(start.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // Marks song QUEUED after it was saved as DOWNLOADED, so the file now lags the
                // map.
                start.bind().setItemState("song", State.QUEUED);
            }
        }, filter);
        start.startCache("c4c");
        start.bind().setItemState("song", State.DOWNLOADED);
        start.start(intent(AudioCacheService.ACTION_SAVE_CACHE));
        // The change made during the first save must count as unsaved, so this conditional save
        // writes again and the file read below holds QUEUED.
        start.start(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra("com.example.CM.music.extra.ONLY_IF_CHANGED", true));
        AudioCacheMap read = new AudioCacheMap(8, null);
        // Read straight from the file, not through the service, to see what was actually saved.
        read.read(start.app, "c4c");
        assertEquals(State.QUEUED, read.getItem("song").state);
    }

    @Test
    public void destroyingSavesUnsavedChanges() throws Exception {
        start.startCache("c4d");
        Thread.sleep(2);
        start.bind().setItemState("song", State.QUEUED);
        // stop runs onDestroy and then the loop, so whatever save it started has finished before
        // the file is read.
        start.stop(AudioCacheService.class);
        AudioCacheMap read = new AudioCacheMap(8, null);
        read.read(start.app, "c4d");
        assertEquals(State.QUEUED, read.getItem("song").state);
    }

    @Test
    public void eachStateChangeIsBroadcast() {
        start.startCache("c5");
        start.bind().setItemState("song", State.QUEUED);
        // The second change comes as a started intent carrying the state's name rather than
        // through the binder, and both routes are expected to broadcast.
        start.start(intent(AudioCacheService.ACTION_SET_ITEM)
                .putExtra(AudioCacheService.EXTRA_KEY, "song")
                .putExtra(AudioCacheService.EXTRA_STATUS, State.CANCELLED.name()));
        assertEquals(State.CANCELLED, start.bind().getItem("song").state);
        assertEquals(2, start.received(AudioCacheService.BCAST_STATUS_CHANGE).size());
        // The latest broadcast names the item under EXTRA_FILE and gives the state by its enum
        // name.
        Intent last = start.received(AudioCacheService.BCAST_STATUS_CHANGE).get(1);
        assertEquals("song", last.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("CANCELLED", last.getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void mergeAndDeleteLoadMergesThatFileIntoTheCurrentCache() throws Exception {
        writeCacheFile("c9old", "old", State.DOWNLOADED);
        start.startCache("c9");
        AudioCacheApi api = start.bind();
        api.setItemState("new", State.QUEUED);
        // AudioCacheLoader is started directly, with a file that is not the current cache.
        start.start(new Intent(start.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "c9old")
                .putExtra("com.example.CM.music.extra.MERGE_AND_DELETE", true));
        assertEquals(1, start.received(AudioCacheService.BCAST_LOADED).size());
        assertTrue(api.isDownloaded("old"));
        assertEquals(State.QUEUED, api.getItem("new").state);
        // After merging, the source file is deleted and a notfound_ flag for it is stored in the
        // service's shared preferences.
        assertFalse(start.app.getFileStreamPath("c9old").exists());
        assertTrue(start.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_c9old", false));
    }
}
