/*
 * Playlist is a plain holder; PlaylistLoader fills it from a file or writes it out, and
 * PlaylistExpander builds one from parallel string arrays. Both helpers keep a volatile state that
 * another thread may set to CANCELLED, and they check it between steps rather than stopping at
 * once. The copy constructor used by both copies the fields and the track list into a new list,
 * while the Track objects, whose fields are all final, are shared.
 */
package com.melroVex.CM.music;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, settings, header, metadata, properties and tracks. It is stored in the
 * app's private files by PlaylistLoader.
 */
public class Playlist {
    /** Marks the start of a playlist file. */
    private static final String FILE_MAGIC = "playlist/1";

    public static class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Empty by default; save still turns any null into empty through text, since these fields are
     * public.
     */
    public String id = "", name = "", settings = "", header = "", metadata = "", properties = "";
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /** The playlist the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist);
    }

    private Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        settings = other.settings;
        header = other.header;
        metadata = other.metadata;
        properties = other.properties;
        tracks.addAll(other.tracks);
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    /**
     * Reads and writes the playlist file: a marker, the time it was saved, id, name, settings,
     * header, metadata and properties, then the track count and each track's four fields.
     */
    public static class PlaylistLoader {
        /**
         * FAILED means the content was not a playlist. A missing file or another I/O error throws
         * from load and leaves the state RUNNING.
         */
        public enum LoadState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile LoadState state = LoadState.PENDING;
        /** when the playlist was saved */
        public long timestamp;
        /**
         * Replaced only after a complete read, so a failed or cancelled load keeps the previous
         * playlist.
         */
        private Playlist playlist = new Playlist();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public final boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public final void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts does nothing and stays CANCELLED.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            try (InputStream stream = context.openFileInput(filename)) {
                DataInputStream in = new DataInputStream(stream);
                Playlist read = new Playlist();
                if (!FILE_MAGIC.equals(in.readUTF())) {
                    state = LoadState.FAILED;
                    return;
                }
                // timestamp is set before the tracks are read, so it changes even when the load
                // then fails or is cancelled.
                timestamp = in.readLong();
                read.id = in.readUTF();
                read.name = in.readUTF();
                read.settings = in.readUTF();
                read.header = in.readUTF();
                read.metadata = in.readUTF();
                read.properties = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // A stop seen partway through the tracks returns at once, keeping the old
                    // playlist and the CANCELLED state.
                    if (isCancelled()) return;
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
                state = LoadState.FINISHED;
            } catch (EOFException | UTFDataFormatException e) {
                // The content ends early or is not text where text belongs: not a playlist.
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public final void save(Context context, String filename) throws IOException {
            // Saves the playlist this loader holds, by reference, and leaves state unchanged;
            // nothing here checks for cancellation.
            try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                DataOutputStream out = new DataOutputStream(stream);
                out.writeUTF(FILE_MAGIC);
                out.writeLong(System.currentTimeMillis());
                // The six fields go out in the order load reads them; changing either order breaks
                // existing files.
                for (String field : new String[]{playlist.id, playlist.name, playlist.settings,
                        playlist.header, playlist.metadata, playlist.properties})
                    out.writeUTF(text(field));
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(text(track.file));
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.trackType));
                }
                out.flush();
            }
        }
    }

    /** Builds a playlist of the given id and name from string arrays of track fields. */
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, FINISHED, CANCELLED}

        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Copied into the playlist only by build, so they can be set at any time before it.
         */
        public String settings = "", header = "", metadata = "", properties = "";
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /** Adds a track for each file; a missing title, description or type is empty. */
        public final PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            // Track count follows files: with 3 files and 2 titles, the third track gets an empty
            // title. A stop ends the loop before the next index.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        public final Playlist build() {
            playlist.settings = settings;
            playlist.header = header;
            playlist.metadata = metadata;
            playlist.properties = properties;
            // build returns a playlist even after a stop, leaving the state CANCELLED, so callers
            // check isCancelled. The result has its own track list, so later addTracks calls do
            // not change it.
            if (!isCancelled())
                state = ExpandState.FINISHED;
            return new Playlist(playlist);
        }

        public final void cancel() {
            state = ExpandState.CANCELLED;
        }

        public final boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
