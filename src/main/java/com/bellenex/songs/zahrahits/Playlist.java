package com.bellenex.songs.zahrahits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its identity, how it is played and its tracks.
 * <p>A PlaylistStore loads a playlist from, or saves it to, a file in the app's private files; a
 * PlaylistExpander builds a playlist with tracks added.
 */
class Playlist {
    String id = "";
    String title = "";
    String source = "";
    String mode = "";
    String format = "";
    String order = "";
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    private Playlist(Playlist other) {
        id = other.id;
        title = other.title;
        source = other.source;
        mode = other.mode;
        format = other.format;
        order = other.order;
        tracks.addAll(other.tracks);
    }

    /**
     * Creates the playlist that the store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        this(store);
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    static final class PlaylistStore extends Playlist {
        enum LoadState { STARTED, RUNNING, CANCEL_REQUESTED, STOPPED, FINISHED }

        /**
         * Set to CANCEL_REQUESTED from another thread to stop a load; the load then ends STOPPED.
         */
        volatile LoadState state = LoadState.STARTED;
        /**
         * When the playlist was stored, in milliseconds.
         */
        long timestamp;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            super(playlist);
        }

        boolean isCancelled() {
            return (state == LoadState.CANCEL_REQUESTED) || (state == LoadState.STOPPED);
        }

        /**
         * Reads the private file of that name. A missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (state == LoadState.STARTED)
                    state = LoadState.RUNNING;
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                source = in.readUTF();
                mode = in.readUTF();
                format = in.readUTF();
                order = in.readUTF();
                for (int n = in.readInt(); (n > 0) && (state != LoadState.CANCEL_REQUESTED); n--)
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                state = (state == LoadState.CANCEL_REQUESTED) ? LoadState.STOPPED : LoadState.FINISHED;
            }
        }

        /**
         * Writes the private file of that name, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                for (String value : new String[] {id, title, source, mode, format, order})
                    out.writeUTF(value);
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                }
            }
        }
    }

    static final class PlaylistExpander extends Playlist {
        enum ExpandState { STARTED, RUNNING, CANCELLED, FINISHED }

        volatile ExpandState state = ExpandState.STARTED;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, stopping when cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.STARTED)
                state = ExpandState.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        Playlist build() {
            if (!isCancelled())
                state = ExpandState.FINISHED;
            return new Playlist(this);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
