/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by source URI, and drives separate
 * services that load, save, download and update it, following their progress through local
 * broadcast receivers registered in onCreate. Commands arrive as onStartCommand actions or as
 * direct calls through the bound AudioCacheApi, and every item state change passes through
 * cacheListener, which stamps lastChangeTime and rebroadcasts it. The loadingFile and savingFile
 * fields keep only one load and one save matched per filename, so results for any other name are
 * ignored. Each download holds a foreground notification while activeDownloads is above zero; when
 * the count falls to zero, unsaved changes are saved and the foreground state ends.
 */
package com.melroVex.CM.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.melroVex.CM.music.AudioCacheMap.DeleteListener;
import com.melroVex.CM.music.CacheItem.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds the open cache, while the static caches registry is shared by every instance
 * in the process and is left untouched by onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //region - LISTENERS -
    private DeleteListener mapListener = new DeleteListener() {
        // Each map this service creates or adopts gets this listener as its delete listener, so
        // its delete outcomes reach local receivers as BCAST_DELETED, or as BCAST_ERROR carrying
        // the formatted failure text.
        @Override
        public final void onDelete(String from, String to, boolean success) {
            // from is passed on as the URI and to as the path, matching the extras deleteCached
            // sends for its own deletes.
            if (success)
                broadcastDeleted(from, to);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };

    //endregion
    //region - CACHE -

    static int getCacheSize() {
        // Every AudioCacheMap built in this class, at field setup, in onCreate and in openCache,
        // is given this capacity.
        return 1024;
    }

    /** the cache currently in use */
	AudioCacheMap currentMap = new AudioCacheMap(getCacheSize(), mapListener);
    /**
     * This field is declared after mapListener, so Java has already initialised that listener when
     * the currentMap initializer above runs. cacheListener is declared further down, though, so
     * the first map gets it only in onCreate. All three values are System.currentTimeMillis stamps
     * that start at zero, so a fresh service reports no unsaved changes.
     */
    private long lastChangeTime, lastSaveTime, savingTime;

    /// settings of current cache
    String currentFile = "";

    /// saving state
    private String savingFile, loadingFile, queuedFile = "";

    /**
     * Example: a change at 1000 and a save started at 1500 that succeeds give 1000 > 1500, which
     * is false; another change at 1600 makes it true until the next successful save.
     */
    private boolean hasUnsavedChanges() {
        // Any state change or load stamps lastChangeTime; only a successful save stamps
        // lastSaveTime, with the time that save started. Equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /** set current progress of a item (a single one) in the cache */
	public final void setProgress(String key, int progress) {
	    // Within this class currentMap becomes null only in onDestroy, so after that these item
	    // mutators silently do nothing.
	    if (currentMap != null)
            currentMap.setProgress(key,progress);
	}

    /** update progress and status of a item (a single one) in the cache */
    public final void updateItem(String key, int progress, State state) {
	    if (currentMap != null) {
            // This uses the three-argument form of setProgress, so the new progress and the new
            // state are passed to the map in a single call.
            currentMap.setProgress(key, progress,state);
        }
    }

    /** set status of a item (a single one) in the cache */
	public final void setItemState(String key, State state) {
	    if (currentMap != null) {
            currentMap.setState(key,state);
        }
	}

    public final CacheItem getItem(String key) {
        // With no map, this returns CacheItem.empty() rather than null, so callers can read the
        // item without a null check.
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isDownloaded(String filename) {
       // The lookups below fall back to false or an empty string when the map has been cleared.
       return currentMap != null ? currentMap.isDownloaded(filename) : false;
    }

    public final boolean isCached(String filename) {
        return currentMap != null ? currentMap.isCached(filename) : false;
    }

    public final String getCachePath(String filename) {
        return currentMap != null ? currentMap.getCachePath(filename) : "";
    }

    public final String getFilePath(String filename) {
        return currentMap != null ? currentMap.getFilePath(filename) : "";
    }

    public final String getCacheDirectory() {
        // The directory comes from the map itself; download() creates it with mkdirs before any
        // file is written there.
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    public final void setPinned(String key, boolean flag) {
        if (currentMap != null)
            currentMap.setPinned(key,flag);
    }

    //endregion
    //region - SAVING -

    final void save(String filename) {
        // The current map is saved under the given name, which need not equal currentFile;
        // onStartCommand passes any explicit EXTRA_FILENAME straight through.
        startSave(filename, currentMap);
    }

    /**
     * Created lazily by putCache. ConcurrentHashMap accepts neither null keys nor null values,
     * which is why putCache drops empty names and turns a null cache into a removal.
     */
    private static Map<String,AudioCacheMap> caches;

    public static void putCache(String filename, AudioCacheMap cache) {
        // An empty or null name is neither stored nor removed, so getCache can never find an entry
        // for it.
        if (filename == null || filename.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (cache != null)
            caches.put(filename,cache);
        else
            caches.remove(filename);
    }

    /**
     * A save is refused while one for the same name is in flight. A save for a different name
     * replaces savingFile, so only the newest save's result is acted on by
     * AudioCacheSaverReceiver. Example: save("a") and then save("b") before "a" finishes leaves
     * savingFile as "b", and the SAVED for "a" is ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null) return;
        if (filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts so that getCache(filename) can return
            // it when the saver runs.
            putCache(filename,cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService below that.
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * This is called when the last active download finishes and from onDestroy, so a batch of
     * downloads ends in at most one save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, currentMap);
        }
    }

    //endregion
    //region - LOADING -

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty or null name and before anything has been registered.
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Examples: "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and "a\\b/c" gives "c"
     * because a forward slash wins. A name without separators is returned as given, and null gives
     * "".
     */
    static String getFileName(String fullName) {
        if (fullName == null) return "";
        int slashPos = fullName.lastIndexOf('/');
        if (slashPos < 0) slashPos = fullName.lastIndexOf('\\');
        if (slashPos >= 0) return fullName.substring(slashPos+1);
        return fullName;
    }

    /**
     * When the name has no registered map, an empty map is installed, registered and a load is
     * started. When the loader's LOADED for that name arrives, this method runs again with
     * merge_loaded true and adopts whatever map is registered under the name at that point.
     */
    final void openCache(String filename, boolean merge_loaded) {
        AudioCacheMap oldMap = getCache(filename);
        if (oldMap == null) {
            currentMap = new AudioCacheMap(getCacheSize(), mapListener);
            // The constructor only takes the delete listener, so state-change reporting must be
            // attached separately here.
            currentMap.cacheListener = cacheListener;
            putCache(filename,currentMap);
            load(filename);
        } else {
            // A registered map may have had its listeners cleared by onDestroy, or may have been
            // built without them, so both are reattached before it becomes current.
            oldMap.deleteListener = mapListener;
            oldMap.cacheListener = cacheListener;
            // Items from the map in use are merged in only on request and only if the two are
            // different objects, so a map is never merged into itself.
            if (merge_loaded && currentMap != null && oldMap != currentMap) {
                oldMap.mergeFrom(currentMap);
            }
            currentMap = oldMap;
        }
        // currentFile is set even while the load is still pending; AudioCacheLoaderReceiver relies
        // on this to accept the matching LOADED.
        currentFile = filename;
    }

    /**
     * A second request for the name already being loaded is dropped. Starting a load also clears a
     * queuedFile that names the same file, so it is not loaded twice.
     */
    final void load(String filename) {
        if (filename == null) return;
        if (filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME,filename);
            loadingFile = filename;
            // Unlike the saver, the loader is started with plain startService.
            startService(intent);
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * This applies a loaded map from another file to the open cache. oldMap.mergeFrom(currentMap)
     * is applied, and then oldMap is adopted as the current map and registered under currentFile.
     * The source file is deleted, flagged as not found and dropped from the registry. It returns
     * true only if a map was registered for a non-empty name other than currentFile; otherwise
     * nothing changes.
     */
    private boolean mergeCache(String filename) {
        if (filename == null) return false;
        if (filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap oldMap = getCache(filename);
            if (oldMap != null) {
                oldMap.deleteListener = mapListener;
                oldMap.cacheListener = cacheListener;
                if (oldMap != currentMap && currentMap != null) {
                    oldMap.mergeFrom(currentMap);
                }
                currentMap = oldMap;
                // If currentFile is empty, putCache ignores the call and the adopted map stays
                // unregistered.
                putCache(currentFile, currentMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File file = getFileStreamPath(filename);
                String fullname = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete runs through FileDeleteTask, and this method returns without
                    // waiting for it.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            /// the result of deleting the merged file is ignored
                        }
                    }).execute(new String[]{fullname});
                }
                // This writes a "notfound_<name>" flag, for example notfound_old = true, into the
                // service's private preferences; apply() commits it asynchronously.
                markNotFound(this, filename);
                // After this, getCache(filename) returns null, so a repeated LOADED for the same
                // name makes mergeCache return false.
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
        // The preferences file is fixed, so FILE_NOT_FOUND results for merges and completed merges
        // write to the same store.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    //endregion
    //region - STATUS CHANGES -

    private void broadcastAlreadyInCache(String url, String filename) {
        // Every status broadcast goes through LocalBroadcastManager, so only receivers in this
        // process get it. Each one carries CATEGORY_DEFAULT, and Android matches an intent only if
        // its filter lists every category the intent has, so listeners must add that category.
        Intent intent = new Intent();
        intent.setAction(BCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is used both by mapListener and by deleteCached's callback, so listeners get one action
     * for either kind of delete.
     */
    final void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is sent for direct download results and for updater results alike, with the source URI
     * and the local path.
     */
    final void broadcastDownloaded(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is set to an empty string and no EXTRA_ERROR_MESSAGE is added, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * pendingDownloads holds the keys whose downloads this service has counted as started and not
     * yet finished.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        // The set is created on first use; removePendingDownload sets it back to null once it is
        // empty, so the null check in isPendingDownload also covers the empty case.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Each call balances one showForeground. Example: with two downloads the count is 2; the first
     * finish leaves 1, and the second reaches 0, which saves if needed and removes the
     * notification through stopForeground(true). A surplus call at 0 drops to -1, is clamped back
     * to 0 and repeats the save check.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Every map this service adopts reports state changes here, so any change stamps
     * lastChangeTime and is rebroadcast with the enum name as EXTRA_STATUS and the key as
     * EXTRA_FILE.
     */
    private AudioCacheListener cacheListener = new AudioCacheListener() {
        @Override
        public void onStateChanged(String key, State state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            // The optional listener is called after the broadcast has been sent, for the same key
            // and state.
            if (listener != null)
                listener.onStateChanged(key, state);
        }
    };

    //endregion
    //region - INNER CLASSES -

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A plain LOADED is applied only if the file is still current. openCache set
			// currentFile before starting the load, so results for a file that has since been
			// replaced, or that was never current, are dropped; the loader has registered them.
			if ("com.example.CM.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() <= 0) return;
				// With the merge flag, the result is merged into the open cache whatever
				// currentFile is, and LOADED is broadcast only when mergeCache actually merged
				// something.
				if (intent.getBooleanExtra("com.example.CM.music.extra.MERGE_AND_DELETE", false)) {
				    if (mergeCache(filename)) {
                        lastChangeTime = System.currentTimeMillis();
				        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    // The loaded map is adopted with merging, so changes made to the interim empty
                    // map while loading are applied to it.
                    openCache(filename,true);
                    if (filename.equals(queuedFile))
                        queuedFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
				} else if (filename.equals(loadingFile)) {
                    loadingFile = "";
                }
			} else if ("com.example.CM.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a cancel for the load in flight is reported; cancels for other names are
				// ignored.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.example.CM.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing source for a merge only sets the not-found flag and sends no error. A
                // missing file for the plain load in flight is reported as a generic error.
                if (intent.getBooleanExtra("com.example.CM.music.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
			} else if ("com.example.CM.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors on merge loads are dropped without a broadcast; only the plain load in
				// flight reports one.
				if (intent.getBooleanExtra("com.example.CM.music.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

    /**
     * This handles results of AudioCacheUpdater runs, which startUpdater launches for downloads
     * that belong to a cache file other than the open one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.CM.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String localPath = intent.getStringExtra("com.example.CM.music.extra.PATH");
                    // The autoplay PendingIntent is fired before the download is announced; a
                    // PendingIntent that has been cancelled is skipped.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Keys counted as pending are removed and end their foreground share; the
                    // others are only announced.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, localPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, localPath);
                    }
                }
            } else if ("com.example.CM.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A cancel or error from the updater only releases a pending key and sends no
                    // broadcast of its own.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.example.CM.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome counts only for the save in flight. Each one clears savingFile and then
     * starts any queued load, so a load that waited behind a save begins right after it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.CM.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedFile = intent.getStringExtra(EXTRA_FILENAME);
				// savedFile must match exactly; a result for an older save that a newer one has
				// replaced is ignored here.
				if (savedFile != null && savedFile.equals(savingFile)) {
				    // lastSaveTime moves only on success, so after CANCELLED or ERROR
				    // hasUnsavedChanges stays true and the next saveIfChanged retries. A change made
				    // while the save was in flight stays unsaved.
				    lastSaveTime = savingTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction(BCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, savedFile);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						load(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.CM.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String savedFile = intent.getStringExtra(EXTRA_FILENAME);
				if (savedFile != null && savedFile.equals(savingFile)) {
					// After a cancel or error, lastSaveTime stays where it was, so the data is
					// still seen as unsaved.
					broadcastCancelled(savedFile);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						load(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.CM.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String savedFile = intent.getStringExtra(EXTRA_FILENAME);
				if (savedFile != null && savedFile.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						load(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * activeDownloads counts showForeground calls not yet balanced by onDownloadFinished; the
	 * notification stays up while it is above zero.
	 */
	private int activeDownloads;
    private Set<String> pendingDownloads;

	/**
	 * isCurrent is true when the download was started for the cache file open now, because
	 * download() stamps currentFile into EXTRA_AUDIO_CACHE_FILENAME. Events for other files are
	 * still applied when currentMap.isDownloaded(key) is true.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFile);

            if ("com.example.CM.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 &&
                        (isCurrent || currentMap.isDownloaded(key))) {
                    String localFile = intent.getStringExtra(EXTRA_TO_PATH);
                    // Adding to the set has no effect for a key that is already pending, so
                    // repeated DOWNLOADING events do not add it twice.
                    currentMap.setState(key, State.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, localFile);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.example.CM.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentMap.isDownloaded(key)) {
                        String localFile = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is pinned before it is marked downloaded.
                        currentMap.setPinned(key,true);
                        currentMap.setState(key, State.DOWNLOADED);
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // needUpdate must be read before removePendingDownload runs, since the
                        // removal changes what isPendingDownload reports.
                        boolean needUpdate = isCurrent || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, localFile);
                        if (needUpdate)
                            onDownloadFinished();
                    }
                    // This runs even if the block above also ran, so a download for another cache
                    // file is also recorded in that file through the updater.
                    if (!isCurrent) {
                        String localFile = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(cacheFileName, key, localFile, intent);
                    }
                }
            } else if ("com.example.CM.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || currentMap.isDownloaded(key))) {
                    // Byte counts are cast to int for the progress bar. Example: 5,000,000 of
                    // 10,000,000 bytes gives setProgress(10000000, 5000000). Both default to 0
                    // when missing.
                    long progressBytes = intent.getLongExtra("com.example.CM.music.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.CM.music.extra.TOTAL_BYTES", 0);
                    String localFile = intent.getStringExtra(EXTRA_TO_PATH);
                    String title = localFile != null ? getFileName(localFile) : "";
                    Notification not = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The same notification id as startForeground is used, so progress updates the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, not);
                }
            } else if ("com.example.CM.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || currentMap.isDownloaded(key))) {
                    currentMap.setState(key, State.CANCELLED);
                    // The foreground count is released only for downloads that were counted, which
                    // matches the check in the DOWNLOADED branch.
                    if (isCurrent || isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.example.CM.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || currentMap.isDownloaded(key))) {
                    currentMap.setState(key, State.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is passed on with the key; without one, a
                    // generic error is sent.
                    if (message != null && message.length() > 0)
                        broadcastErrorMessage(key, message);
                    else
                        broadcastError();
                    if (isCurrent || isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    //endregion
    //region - DOWNLOAD -

    public final boolean enqueueDownload(String key) {
        // This is a plain download with no overwrite and no autoplay; its result has the same
        // meaning as download's.
        return download(key, false, false, null);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * The builder is built once and shared. Setters such as setContentText change it for every
     * later build, so each caller sets its own text. setOnlyAlertOnce keeps repeated progress
     * updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * This acts only for a cached key while ConnectivityChecker.isOnline() returns true, and
     * returns true for any cached key. An existing file is deleted asynchronously and the result
     * comes back later; a file already gone is unpinned and set READY at once; an empty path
     * changes nothing.
     */
    public final boolean deleteCached(final String key) {
        if (currentMap != null)
        if (key != null && key.length() > 0 && ConnectivityChecker.isOnline())
            if (currentMap.isCached(key)) {
                final String localPath = currentMap.getCachePath(key);
                if (localPath != null && localPath.length() > 0 ) {
                    final File localFile = new File(localPath);
                    if (localFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    // onDestroy may have nulled the map meanwhile.
                                    if (currentMap != null) {
                                        currentMap.setPinned(key,false);
                                        currentMap.setState(key,State.READY);
                                    }
                                    broadcastDeleted(key, localPath);
                                } else {
                                    // A failed delete leaves the pin and state unchanged and only
                                    // reports the path.
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        }).execute(new String[]{localPath});
                    } else {
                        currentMap.setPinned(key,false);
                        currentMap.setState(key, State.READY);
                    }
                }
                return true;
            }
        return false;
    }

    /**
     * The count rises before startForeground, and every caller must later call onDownloadFinished
     * exactly once for this call.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A key already pending returns true without touching the foreground count. Otherwise the
     * notification is shown first, and each path either finishes at once or leaves the key
     * pending. If the file is already present, the item is set READY, ALREADY_IN_CACHE is sent and
     * true is returned. When online, the item is QUEUED, FileDownloader is started and true is
     * returned. Any other case finishes and returns false.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key))
            return true;

        Notification not = getNotificationBuilder()
                .setContentText("")
                .build();

        showForeground(not);
        if (currentMap != null)
        if (key != null && key.length() > 0) {
            // When overwrite is true, the existing-file check is skipped and a new cache path is
            // assigned below.
            if (!overwrite && currentMap.isCached(key)) {
                String downloadPath = currentMap.getCachePath(key);
                File file = new File(downloadPath);
                // A cached entry whose file is gone falls through to a new download.
                if (file.exists()) {
                    currentMap.setState(key, State.READY);
                    broadcastAlreadyInCache(key, downloadPath);
                    onDownloadFinished();
                    return true;
                }
            }
            if (ConnectivityChecker.isOnline()) {
                currentMap.setState(key, State.QUEUED);
                String cacheDir = currentMap.getDirectory();
                File destDir = new File(cacheDir);
                // The directory is created before the downloader writes into it.
                destDir.mkdirs();
                String filePath = currentMap.createFilePath(key);
                // The new path is stored first and then read back for EXTRA_TO_PATH, so the map
                // and the downloader get the same path.
                currentMap.setCachePath(key, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, currentMap.getCachePath(key));
                intent.putExtra("com.example.CM.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // The receiver compares this name with currentFile when the results come back, to
                // decide whether they belong to the open cache.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra("com.example.CM.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra("com.example.CM.music.extra.OVERWRITE", false); /// in any case, never overwrite
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.CM.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The key becomes pending only after the downloader has been started, and a later
                // DOWNLOADING adds it again without effect.
                addPendingDownload(key);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * All three strings must be non-empty. The downloader intent's extras, including the autoplay
     * ones, are copied so that the updater's SAVED result can fire autoplay, and the explicit
     * values are then written over them.
     */
    private void startUpdater(String cacheFileName, String key, String destPath, Intent originalIntent) {
        if (cacheFileName == null || cacheFileName.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (destPath == null || destPath.isEmpty()) return;
        final Intent intent = new Intent("com.example.CM.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra("com.example.CM.music.extra.PATH", destPath);
        ContextCompat.startForegroundService(this, intent);
    }

    //endregion
    //region - SERVICE -

    public static final String CHANNEL_ID = "audio_cache";

    private NotificationManager notificationManager;

    /**
     * These are the actions onStartCommand handles; START does nothing beyond making sure the
     * service is running.
     */
    public static final String ACTION_START_SERVICE = "com.example.CM.music.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.example.CM.music.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.example.CM.music.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_SET_ITEM = "com.example.CM.music.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.example.CM.music.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.example.CM.music.AudioCache.action.DELETE";

    /**
     * These are the extras shared by the command intents, the downloader results and the outgoing
     * broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.example.CM.music.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.CM.music.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.CM.music.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.example.CM.music.extra.FILE";

    public static final String EXTRA_KEY = "com.example.CM.music.extra.KEY";

    public static final String EXTRA_FILENAME = "com.example.CM.music.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.example.CM.music.extra.STATUS";

    /**
     * These are the actions of the local broadcasts this service sends, each with
     * CATEGORY_DEFAULT.
     */
    public static final String BCAST_LOADED = "com.example.CM.music.AudioCache.broadcast.LOADED";
    public static final String BCAST_SAVED = "com.example.CM.music.AudioCache.broadcast.SAVED";
    public static final String BCAST_CANCELLED = "com.example.CM.music.AudioCache.broadcast.CANCELLED";
    public static final String BCAST_ERROR = "com.example.CM.music.AudioCache.broadcast.ERROR";

    public static final String BCAST_ALREADY_IN_CACHE = "com.example.CM.music.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BCAST_DOWNLOADING = "com.example.CM.music.AudioCache.broadcast.DOWNLOADING";
    public static final String BCAST_DOWNLOADED = "com.example.CM.music.AudioCache.broadcast.DOWNLOADED";
    public static final String BCAST_DELETED = "com.example.CM.music.AudioCache.broadcast.DELETED";
    public static final String BCAST_STATUS_CHANGE = "com.example.CM.music.AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.CM.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.CM.music.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.example.CM.music.extra.AUTOPLAY";

    /**
     * The receivers are held so that onCreate registers each one at most once and onDestroy can
     * unregister it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheListener listener;

    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one uses low importance, no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName,NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A placeholder or missing map is replaced with a new one before the listener is attached.
        if (currentMap == null || currentMap == AudioCacheMap.PLACEHOLDER)
            currentMap = new AudioCacheMap(getCacheSize(),mapListener);
        currentMap.cacheListener = cacheListener;

        // Each receiver is registered with CATEGORY_DEFAULT, because the matching services'
        // broadcasts carry that category.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.CM.music.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.CM.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.CM.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.CM.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.CM.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.CM.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.CM.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.CM.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,intentFilter);
            // The service starts with no save in flight; the same goes for loadingFile below.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.CM.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.CM.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.CM.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.CM.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver,intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.CM.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.CM.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.CM.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,intentFilter);
        }

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared against each constant in turn, and any other action is ignored.
        final String action = intent.getAction();
		if (action.equals(ACTION_START_SERVICE)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without an explicit name the current file is used; if there is none, startSave and
            // load ignore the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED set, nothing is saved unless hasUnsavedChanges reports a
            // change.
            if (!intent.getBooleanExtra("com.example.CM.music.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                save(filename);
            }
		} else if (action.equals(ACTION_LOAD_CACHE)) {
		    String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
			load(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // The state comes as its enum name, the form BCAST_STATUS_CHANGE reports it in.
            setItemState(intent.getStringExtra(EXTRA_KEY), State.valueOf(intent.getStringExtra(EXTRA_STATUS)));

		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // An overwrite request skips the cached-file check in download, but the downloader is
            // still told not to overwrite.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.example.CM.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(key);
        }

		 // START_NOT_STICKY means Android will not recreate the service after killing it unless
		 // new start intents are pending.
		 return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
	public void onDestroy() {
	    // Receivers are unregistered first, so no later results change state while the service
	    // shuts down.
	    if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
	    if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
	    if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
	    if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save has to start before currentMap is set to null, because startSave passes
        // currentMap to the saver.
        saveIfChanged();
        if (currentMap != null) {
            // The map may stay in the static registry after this, so its listeners are cleared and
            // later changes no longer reach this service.
            currentMap.cacheListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
		super.onDestroy();
	}

    //endregion

}
