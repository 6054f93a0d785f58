/*
 * Robolectric tests for the PlaylistManager service, which saves, loads, expands and cancels
 * playlists on intents and answers with broadcasts that carry a status extra. setUp makes a
 * one-track playlist "p1" with settings "shuffle" the current one. Most tests first save that
 * playlist to a file, then load or expand it and inspect the latest broadcast of an action. The
 * current playlist is static state, and loading or expanding also hands it to AudioService, so
 * each test sets it explicitly.
 */
package com.melroVex.CM.music;

import static com.melroVex.CM.music.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    private AppStart start;

    @Before
    public void setUp() {
        start = new AppStart();
        Playlist playlist = new Playlist.PlaylistExpander("p1", "First").addTracks(
                new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"about a"}, new String[]{"audio/mpeg"}).build();
        playlist.settings = "shuffle";
        setCurrentPlaylist(playlist);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, start.app, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Takes the most recent broadcast of the action; it throws if none has arrived, which fails
     * the test.
     */
    private Intent last(String action) {
        return start.received(action).get(start.received(action).size() - 1);
    }

    private String lastStatus(String action) {
        return last(action).getStringExtra(EXTRA_STATUS);
    }

    private void save(String filename) {
        start.start(intent(ACTION_SAVE, filename));
    }

    @Test
    public void loadsASavedPlaylist() {
        save("p1.list");
        // Clearing the current playlist before loading proves that the id, settings and
        // description asserted below came from the file.
        setCurrentPlaylist(null);
        start.start(createLoadIntent(start.app, "p1.list"));

        assertEquals("p1", last(ACTION_PLAYLIST_LOADED)
                .getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("shuffle", loaded.settings);
        assertEquals("about a", loaded.tracks.get(0).description);
        // AudioService's playlist field is static and read by reflection; it must be the very
        // object that was loaded, not a copy.
        assertSame(loaded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void maxAgeTellsFreshFromStale() throws Exception {
        save("p1.list");
        // The pause makes the saved file older than the 1 ms limit of the second load, while the
        // 60000 ms limit of the first still counts it as fresh.
        Thread.sleep(5);
        start.start(intent(ACTION_LOAD, "p1.list")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L));
        assertEquals(1, start.received(ACTION_PLAYLIST_LOADED).size());
        start.start(intent(ACTION_LOAD, "p1.list")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", lastStatus(ACTION_PLAYLIST_NOT_LOADED));
    }

    @Test
    public void loadsThatFindNoPlaylistSaySo() throws Exception {
        start.start(createLoadIntent(start.app, "none.list"));
        assertEquals("NOT_FOUND", lastStatus(ACTION_PLAYLIST_NOT_LOADED));

        try (FileOutputStream out = start.app.openFileOutput("junk.list", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // A file that exists but does not parse reports ERROR_LOADING rather than NOT_FOUND, and
        // the loading flag must be cleared after the failure.
        start.start(createLoadIntent(start.app, "junk.list"));
        assertEquals(2, start.received(ACTION_PLAYLIST_NOT_LOADED).size());
        assertEquals("ERROR_LOADING", lastStatus(ACTION_PLAYLIST_NOT_LOADED));
        assertFalse(isLoading(start.app));

        // An empty filename fails with ERROR_LOADING sent as ACTION_EXPANDING_ERROR, not as
        // ACTION_PLAYLIST_NOT_LOADED.
        start.start(createLoadIntent(start.app, ""));
        assertEquals("ERROR_LOADING", lastStatus(ACTION_EXPANDING_ERROR));
    }

    @Test
    public void expandsFromTheArraysAndSaves() {
        // Tracks come from the four resource arrays and EXTRA_SAVE_AFTER_EXPANDING writes p2.list;
        // reloading it shows the id "p1" and "shuffle" settings of the playlist made in setUp were
        // kept beside the new tracks.
        start.start(intent(ACTION_EXPAND, "p2.list")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(1, start.received(ACTION_PLAYLIST_EXPANDED).size());
        assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(1, start.received(ACTION_PLAYLIST_SAVED).size());

        setCurrentPlaylist(null);
        start.start(createLoadIntent(start.app, "p2.list"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("shuffle", loaded.settings);
        assertEquals(2, loaded.tracks.size());
        assertEquals("morning.mp3", loaded.tracks.get(0).file);
        assertEquals("Evening", loaded.tracks.get(1).title);
        assertEquals("audio/ogg", loaded.tracks.get(1).trackType);
    }

    @Test
    public void savesTheCurrentPlaylistOrSaysThereIsNone() {
        save("p3.list");
        assertEquals("p3.list", last(ACTION_PLAYLIST_SAVED)
                .getStringExtra(EXTRA_FILENAME));
        assertTrue(start.app.getFileStreamPath("p3.list").exists());

        setCurrentPlaylist(null);
        save("p3.list");
        assertEquals("ERROR_SAVING", lastStatus(ACTION_EXPANDING_ERROR));
    }

    @Test
    public void cancelEndsTheLoadAndTheExpansion() {
        save("p4.list");
        // The cancel is sent before the load and stays in force for both later requests: the load
        // ends with CANCELLED_LOADING and no loaded broadcast, and the expand with
        // CANCELLED_EXPANDING.
        start.app.startService(new Intent(ACTION_CANCEL, null, start.app, MANAGER));
        start.start(createLoadIntent(start.app, "p4.list"));
        assertEquals("CANCELLED_LOADING", lastStatus(ACTION_EXPANDING_ERROR));
        assertTrue(start.received(ACTION_PLAYLIST_LOADED).isEmpty());
        start.start(intent(ACTION_EXPAND, null));
        assertEquals("CANCELLED_EXPANDING", lastStatus(ACTION_EXPANDING_ERROR));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // Before anything is saved there is no stored status, so getStatus answers UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(start.app));
        save("p5.list");
        assertEquals(PlaylistStatus.SAVED, getStatus(start.app));
        assertFalse(isSaving(start.app));

        // Writing EXPANDING straight into the preferences makes all three queries true, showing
        // they read the stored status and treat EXPANDING as a busy state for expanding, loading
        // and saving alike.
        start.app.getSharedPreferences("com.melroVex.CM.music.Audioplayer_1591106094_96c9342d23.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(start.app));
        assertTrue(isLoading(start.app));
        assertTrue(isSaving(start.app));
    }
}
