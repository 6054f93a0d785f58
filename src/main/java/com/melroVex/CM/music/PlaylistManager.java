/*
 * Runs playlist requests one after another on an IntentService worker thread. A load reads a file
 * into a Playlist and can reject it by age; an expansion rebuilds the current playlist with tracks
 * from string-array resources and can then save it; a save writes the current playlist. Every step
 * stores a PlaylistStatus in a field and in shared preferences, which the static isLoading,
 * isSaving and isExpanding queries read. Results go out as local broadcasts carrying the filename,
 * playlist id or status. A cancel skips the queue through onStartCommand, which is why the loader
 * and expander live in volatile fields.
 */
package com.melroVex.CM.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Name of the {@link SharedPreferences} file holding the service state.
     */
    private static final String PREFS_HOST = "com.melroVex.CM.music.Audioplayer_1591106094_96c9342d23.PlaylistManager";
    /** The key by which we store values like {@link PlaylistStatus} via {@link SharedPreferences}. */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Prefix of the broadcast Intent action identifiers.
     */
    private static final String BROADCAST_ACTION_HOST = "com.melroVex.CM.music.Audioplayer_1591106094_96c9342d23.PlaylistManager.broadcast";

    /**
     * Possible broadcasts of the service, depending on the outcome of loading/expanding/saving a
     * playlist, or its cancellation.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_HOST + ".PLAYLIST_LOADED";
    /**
     * ACTION_EXPANDING_ERROR below is the one error action for load, expand and save failures.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_HOST + ".PLAYLIST_NOT_LOADED";
    /**
     * Sent after an expansion, carrying only EXTRA_PLAYLIST_ID; a save that follows sends its own
     * broadcast carrying only EXTRA_FILENAME.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_HOST + ".PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry EXTRA_STATUS plus whichever of EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * is known: loads and saves give the filename, expansions give the id.
     */
    public static final String ACTION_EXPANDING_ERROR = BROADCAST_ACTION_HOST + ".ERROR";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_HOST + ".PLAYLIST_SAVED";

    /**
     * {@link Intent} action identifiers.
     *
     * A playlist load, expansion or save is requested by sending the
     * appropriate Intent to the service.
     *
     * @see #createLoadIntent
     */
    public static final String ACTION_LOAD = "com.melroVex.CM.music.Audioplayer_1591106094_96c9342d23.PlaylistManager.action.LOAD";
    /**
     * EXPAND needs all four resource-id extras; EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING
     * matter only for a save afterwards.
     */
    public static final String ACTION_EXPAND = "com.melroVex.CM.music.Audioplayer_1591106094_96c9342d23.PlaylistManager.action.EXPAND";
    /**
     * SAVE writes the current playlist, not one passed in the intent; only EXTRA_FILENAME is read.
     */
    public static final String ACTION_SAVE = "com.melroVex.CM.music.Audioplayer_1591106094_96c9342d23.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand, ahead of any queued work.
     */
    public static final String ACTION_CANCEL = "com.melroVex.CM.music.Audioplayer_1591106094_96c9342d23.PlaylistManager.action.CANCEL";

    /**
     * {@link Intent} extra identifiers.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.melroVex.CM.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.melroVex.CM.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.melroVex.CM.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melroVex.CM.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melroVex.CM.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melroVex.CM.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name() as a string, not the enum itself.
     */
    public static final String EXTRA_STATUS = "com.melroVex.CM.music.PlaylistManager.extra.STATUS";
    /**
     * Read with getLongExtra, so it must be put as a long: an int extra is not returned and the
     * one-day default applies instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melroVex.CM.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melroVex.CM.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Instance state identifiers.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each expansion and read from the main thread by onStartCommand and onDestroy, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared on this instance; the load and
     * expand branches check it.
     */
    private volatile boolean cancelled;
    /**
     * The copy of the status that broadcasts read. It starts as UNKNOWN for each new instance,
     * whatever the preferences hold.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The currently loaded/expanded {@link Playlist}, accessible across the application.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor of <code>PlaylistManager</code>.
     *
     * @see android.app.IntentService Inherits {@code IntentService}.
     * @see #onHandleIntent(Intent)
     */
    public PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs queued intents one at a time.
        super("PlaylistManager");
    }

    /**
     * Creates an Intent that asks the service to load the playlist stored
     * in the given file, without expiration checking.
     *
     * @return the load {@link Intent}
     */
    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means loadPlaylist skips expiry checking, since it only checks when maxage > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns a playlist only for a fresh load. Other outcomes return null after setting STALE,
     * ERROR_LOADING or NOT_FOUND, while a cancelled load returns null and leaves the status
     * LOADING for onHandleIntent to change.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        // A new loader for each request, kept in the field so onStartCommand and onDestroy can
        // cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before loading, so the time the load takes does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                // load throws FileNotFoundException for a missing file and passes other
                // IOExceptions on, but reports content that is not a playlist through the FAILED
                // state.
                loader.load(this, filename);
                /*
                 * If loading was neither cancelled nor failed:
                 */
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED)
                {
                    /*
                     * Check whether the loaded playlist has expired. If
                     * <em>maxage</em> is zero or negative, no expiration
                     * checking will be performed. If the stored timestamp
                     * is newer than <em>now</em>, the playlist is
                     * considered to be invalid.
                     */
                    long age = now - loader.timestamp;
                    // With maxage 86,400,000 a playlist stamped two hours earlier has age
                    // 7,200,000 and passes; a timestamp in the future gives a negative age and is
                    // STALE.
                    if ((maxage > 0) && (age < 0 || age > maxage))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The copy made here is the result; the loader keeps its own playlist object.
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before currentPlaylist is replaced and before
                    // ACTION_PLAYLIST_LOADED goes out.
                    AudioService.notifyPlaylistLoaded(playlist);
                }
                else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    // A file that exists but is not a playlist ends here; onHandleIntent then
                    // sends NOT_LOADED with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // This handler must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored value, so it works without a service instance. Returns UNKNOWN when nothing
     * is stored; valueOf throws IllegalArgumentException on a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_HOST, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Built from PREFS_HOST, so it is not a prefix of the ACTION_PLAYLIST_* strings, which use
     * BROADCAST_ACTION_HOST.
     */
    public static String getActionPrefix() {
        return PREFS_HOST + ".";
    }

    /**
     * Lets a caller install a playlist for EXPAND or SAVE without loading a file; the field is
     * static, so every instance shares it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports only through status and broadcasts: SAVED with ACTION_PLAYLIST_SAVED, or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // carrying the filename as given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist for saving, and onDestroy sees this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                // Nothing stops the write once it starts: save never checks the loader's state.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the preferences in step; static queries read the preferences, broadcasts
     * read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * EXTRA_STATUS is taken from the current field, so setStatus must come first.
     * ACTION_EXPANDING_ERROR is used for load, expand and save errors alike.
     */
    private void broadcastError(String filename, String expand_playlist_id) {
        Intent intent = new Intent();
        // The broadcast action
        intent.setAction(ACTION_EXPANDING_ERROR);
        // Action categories
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explaining the error
        intent.putExtra(EXTRA_STATUS, status.name());
        // The file of the playlist for which the error occurred, if known
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // The ID of the playlist for which the error occurred, if known
        if (expand_playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expand_playlist_id);
        }
        // LocalBroadcastManager delivers on the main thread after this call returns, so a receiver
        // that queries the status may see a value from a later step.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the filename; no playlist id is included.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // The broadcast action: the playlist has been saved
        intent.setAction(ACTION_PLAYLIST_SAVED);
        // Action categories
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename under which the playlist was saved
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // The same file and key that getStatus reads, so any ContextWrapper of the app sees the
        // new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_HOST, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Gets the currently loaded playlist.
     *
     * @return the current {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether a playlist is currently being expanded, based on the
     * status persisted in the shared preferences.
     *
     * @return true / false depending on the persisted status
     */
    static boolean isExpanding(ContextWrapper context) {
        // True only for EXPANDING; a plain load does not count.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not marked cancelled, so a running save is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                    // Only PENDING or RUNNING loaders are switched; finished or failed states are
                    // kept.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        // super.onDestroy quits the worker's looper; a request already running still finishes and
        // sees the cancelled states set above.
        super.onDestroy();
    }

    /**
     * Handle intents.
     *
     * @param intent the {@link Intent} to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sends one result broadcast, except CANCEL, which sends none, and a
        // successful expand-and-save, which sends the EXPANDED broadcast and then the save's own.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent always sends 0, which disables the check.
                final long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                /*
                 * If there's no filename, there's no playlist: send an
                 * error broadcast.
                 */
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Only a null filename is left out of the broadcast; an empty one is still put
                    // as an extra.
                    broadcastError(filename, null);
                }
                /*
                 * Otherwise, load the playlist and broadcast whether it
                 * could be loaded.
                 */
                else {
                    // On a cancel, loadPlaylist leaves the status LOADING, so the checks below set
                    // CANCELLED_LOADING before broadcasting.
                    final Playlist playlist = loadPlaylist(filename, max_age_ms);
                    /*
                     * If loading was cancelled, send an error broadcast:
                     */
                    if (cancelled || (loader != null && loader.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, which a
                        // failed load also gives; EXTRA_STATUS says which.
                        if (playlist != null) {
                            // currentPlaylist is replaced only on a successful load, and before
                            // the broadcast, so receivers calling getCurrentPlaylist see the new
                            // playlist.
                            Intent local_broadcast_intent = new Intent();
                            // The broadcast action: the playlist has been loaded
                            local_broadcast_intent.setAction(ACTION_PLAYLIST_LOADED);
                            // Action categories
                            local_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache a reference to the Playlist object last loaded
                            currentPlaylist = playlist;
                            // Put the filename that was loaded
                            local_broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            // Put the playlist ID
                            local_broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Issue the broadcast intent.
                            broadcastManager.sendBroadcast(local_broadcast_intent);
                        } else {
                            // Instantiate the local broadcast, putting the filename that was loaded
                            Intent local_broadcast_intent = new Intent();
                            // The broadcast action
                            local_broadcast_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            // Action categories
                            local_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Put the reason broadcasted to subscribing BroadcastReceivers
                            local_broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                            // Put the filename that failed to load
                            local_broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            // Issue the broadcast intent.
                            broadcastManager.sendBroadcast(local_broadcast_intent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // From here until the branch sets a final status, isLoading, isSaving and
                // isExpanding all return true.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on currentPlaylist; without a prior load or
                // setCurrentPlaylist it ends in ERROR_EXPANDING with no ids.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Captured now so error broadcasts name the playlist being expanded even when
                    // no expanded playlist is produced.
                    final String playlist_id = playlist.id;

                    // All four ids are required: a missing extra gives 0, which is not a valid
                    // resource id, so getStringArray throws Resources.NotFoundException.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String expand_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test, so the later
                    // save ends in ERROR_SAVING.
                    boolean expand_and_save = !"".equals(expand_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded;
                    // A cancel that arrived before this request ran stops it before any resource
                    // is read; the early return also skips the save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Expand playlist
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The files array sets the track count; shorter title, description
                                // or type arrays are filled with empty strings by addTracks.
                                final String[] audio_files = resources.getStringArray(files_res_id);
                                final String[] audio_titles = resources.getStringArray(titles_res_id);
                                final String[] audio_descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] audio_track_types = resources.getStringArray(track_types_res_id);
                                // Settings, header, metadata and properties are carried over so
                                // the expanded playlist keeps them.
                                expander.settings = playlist.settings;
                                expander.header = playlist.header;
                                expander.metadata = playlist.metadata;
                                expander.properties = playlist.properties;
                                // addTracks returns the expander, so build runs even after a
                                // cancel; the check below decides the outcome.
                                expanded = expander.addTracks(audio_files, audio_titles, audio_descriptions, audio_track_types).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }

                    // Cancellation during building is checked before success, so a cancelled
                    // expansion never reports EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }

                    if (expanded != null) {
                        // EXPANDED is stored before the broadcast so receivers that query the
                        // status see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // switched to it.
                        AudioService.notifyPlaylistExpanded(expanded);
                        Intent local_broadcast_intent = new Intent();
                        // The broadcast action: the playlist has been expanded
                        local_broadcast_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                        // Action categories
                        local_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Cache a reference to the Playlist object last expanded
                        currentPlaylist = expanded;
                        // Put the playlist ID
                        local_broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        // Issue the broadcast intent.
                        broadcastManager.sendBroadcast(local_broadcast_intent);
                        // Saving runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status to SAVING and then SAVED or ERROR_SAVING.
                        if (expand_and_save) {
                            savePlaylist(expanded, expand_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING on a null playlist or an empty
                // filename.
                setStatus(PlaylistStatus.SAVING);
                // The current playlist is whichever the last load, expansion or setCurrentPlaylist
                // left, so after an expansion this writes the expanded playlist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here because onHandleIntent runs intents in order, so a queued cancel
        // would only be seen after the running load or expand had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set on the main thread while the worker may be partway through a request; the
            // volatile fields make the change visible there.
            cancelled = true;
            if (loader != null) {
                // Unlike onDestroy, this cancels the loader whatever the status is, including
                // during a save.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The queued intents end with this instance; onDestroy also cancels a running loader
            // or expander.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
