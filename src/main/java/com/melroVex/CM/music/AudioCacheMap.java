/*
 * Keeps items in a LinkedHashMap in access order. Every get or put moves a key to the end, so
 * iteration starts at the least recently touched item, and trim walks from there. Items are
 * created on demand through obtain, which is the only place growth and eviction happen besides
 * merge and read. Both listeners are volatile, and each is read once into a local before it is
 * called. write and read use the same field order, so each one's file is the other's input.
 */
package com.melroVex.CM.music;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache's items by key, at most capacity of them: past it, the least recently used item that
 * is not pinned is dropped and its file deleted. Loader, saver and updater threads share a map, so
 * every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Called after an evicted item's file delete was tried: from is the key, to is the path, and
     * success is true when the file is gone or never existed.
     */
    public interface DeleteListener {
        void onDelete(String from, String to, boolean success);
    }

    /** Stands for no map. */
    public static final AudioCacheMap PLACEHOLDER = new AudioCacheMap(0, null);

    /**
     * With accessOrder set to true, even a lookup such as isCached or getCachePath moves the key
     * to the end and so protects it from the next trim.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    private final int capacity;
    volatile DeleteListener deleteListener;
    volatile AudioCacheListener cacheListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * An unknown or null key gives a fresh empty item instead of null, so callers can read fields
     * without a check; changes to that item are not kept.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers hold the lock. A key seen for the first time gets a READY item with an empty path,
     * appended as the most recently used, and then trim runs.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    /** Drops least recently used unpinned items while the map is past its capacity. */
    private void trim() {
        Iterator<CacheItem> it = items.values().iterator();
        // Stops once the size is back to capacity or only pinned items remain, so a map full of
        // pinned items can stay above capacity. Example: with capacity 2 and items A (pinned), B,
        // C in that order, A is skipped, B is removed, and a size of 2 ends the loop.
        while (items.size() > capacity && it.hasNext()) {
            CacheItem item = it.next();
            if (item.pinned) continue;
            // Removing through the iterator is required; removing from the map while iterating
            // would throw ConcurrentModificationException.
            it.remove();
            // An item with no path has no file, so it is dropped without a listener call.
            if (item.path.length() > 0) {
                File file = new File(item.path);
                boolean success = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(item.key, item.path, success);
            }
        }
    }

    /**
     * The listener runs while the map's lock is held, and only on a real change, so setting the
     * same state twice notifies once.
     */
    public final synchronized void setState(String key, CacheItem.State state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            AudioCacheListener listener = cacheListener;
            if (listener != null)
                listener.onStateChanged(key, state);
        }
    }

    public final synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress is stored even when the state is unchanged; setState takes the same lock again,
     * which Java monitors allow.
     */
    public final synchronized void setProgress(String key, int progress, CacheItem.State state) {
        obtain(key).progress = progress;
        setState(key, state);
    }

    public final synchronized void setPinned(String key, boolean flag) {
        obtain(key).pinned = flag;
    }

    /**
     * A null path is stored as empty, which isCached then reports as not cached.
     */
    public final synchronized void setCachePath(String key, String path) {
        obtain(key).path = path != null ? path : "";
    }

    /**
     * Unlike getItem and the setters, these queries never create an item for an unknown key.
     */
    public final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path.length() > 0;
    }

    public final synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.state == CacheItem.State.DOWNLOADED;
    }

    public final synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * Empty when no path is recorded or when the recorded file no longer exists; getCachePath
     * gives the path either way.
     */
    public final synchronized String getFilePath(String key) {
        String path = getCachePath(key);
        return path.length() > 0 && new File(path).exists() ? path : "";
    }

    /** The folder downloads go to: the device's public Music folder. */
    public final String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** A path in getDirectory() named after the key's last segment, used by no item and no file. */
    public final synchronized String createFilePath(String key) {
        String name = AudioCacheService.getFileName(key);
        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on. With song.mp3 on disk and 1_song.mp3 held by
        // an item, the result is 2_song.mp3. The path is taken only once an item records it, so
        // two calls before that can return the same path.
        for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++)
            file = new File(getDirectory(), n + "_" + name);
        return file.getPath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values())
            if (item.path.equals(path)) return true;
        return false;
    }

    /** Adds the other map's items, replacing this map's item of the same key. */
    public final void mergeFrom(AudioCacheMap other) {
        // Copies are made under the other map's lock and inserted under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values())
                copies.add(new CacheItem(item));
        }
        synchronized (this) {
            for (CacheItem item : copies)
                items.put(item.key, item);
            trim();
        }
    }

    //region - THE CACHE FILE -

    /**
     * Writes the app's private file: the item count, then each item's key, path, state, pinned flag
     * and progress.
     */
    public final synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // The count comes first so read knows how many records follow; writeUTF throws
            // UTFDataFormatException for a string past 65535 encoded bytes.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                // The state is stored by enum name, so renaming a State constant makes older files
                // fail in read.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
    }

    /** Reads the app's private file; FileNotFoundException when there is none. */
    public final synchronized void read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // Records are added to whatever the map already holds and replace entries with the
            // same key; file order becomes access order, so the last record ends up most recent.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                try {
                    item.state = CacheItem.State.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown state name becomes an IOException, which AudioCacheLoader reports
                    // as ERROR.
                    throw new IOException("not a cache file", e);
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                items.put(item.key, item);
            }
        }
        // Trims once after all records, so a file holding more items than the capacity loses its
        // oldest unpinned items, and their files, right after loading.
        trim();
    }

    //endregion
}
