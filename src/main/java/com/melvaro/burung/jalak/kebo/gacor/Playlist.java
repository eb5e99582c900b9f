package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. A PlaylistExpander builds it from the app's track arrays, and a
 * PlaylistCache keeps it in a private file between runs.
 */
class Playlist {

    final String id;
    final String name;
    final String listType;
    final String contentType;
    final String source;
    final String description;
    final List<AudioItem> tracks;

    private Playlist(String id, String name, String listType, String contentType, String source,
            String description, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.listType = listType;
        this.contentType = contentType;
        this.source = source;
        this.description = description;
        // The list is kept, not copied. The expander passes its own copy, so tracks it adds later
        // don't reach this playlist.
        this.tracks = tracks;
    }

    /**
     * Builds the playlist from a cache that was loaded.
     */
    Playlist(PlaylistCache cache, Context context) {
        // Shares the cache's fields, its track list included. Call this only after load has
        // succeeded, since cache.playlist is null until then.
        this(cache.playlist.id, cache.playlist.name, cache.playlist.listType,
                cache.playlist.contentType, cache.playlist.source, cache.playlist.description,
                cache.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes it to, a cache file: the time it was written, the
     * playlist's strings, the number of tracks and each track's four strings. Every string is
     * written as a flag telling whether it is there, then its text.
     */
    static class PlaylistCache {

        enum CacheState {LOADING, SAVING, COMPLETE, FAILED, CANCELLED}

        /**
         * Volatile so a cancel set on another thread is seen by a load that is running.
         */
        volatile CacheState state;
        /** When the cache was written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        /** Makes a cache to load. */
        PlaylistCache() {
            state = CacheState.LOADING;
        }

        /** Makes a cache to save the playlist. */
        PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
            state = CacheState.SAVING;
        }

        boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }

        /**
         * Reads the app's private file; stops reading tracks once the cache is cancelled. A
         * missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in exactly the order that write puts them; changing one means
                // changing both.
                timestamp = in.readLong();
                String id = readString(in);
                String name = readString(in);
                String listType = readString(in);
                String contentType = readString(in);
                String source = readString(in);
                String description = readString(in);
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                // A cancel stops reading tracks, but a playlist of the tracks read so far is still
                // built and the state stays CANCELLED.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = new Playlist(id, name, listType, contentType, source, description, tracks);
                // A cancel that arrived during the read keeps the state CANCELLED instead of
                // COMPLETE.
                if (!isCancelled()) state = CacheState.COMPLETE;
            } catch (IOException e) {
                // Rethrown after the state is set, so the caller sees the failure too.
                if (!isCancelled()) state = CacheState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            // The timestamp is updated even if the write fails later.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.listType);
            writeString(out, playlist.contentType);
            writeString(out, playlist.source);
            writeString(out, playlist.description);
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // writeUTF takes at most 65535 encoded bytes; a longer string throws
            // UTFDataFormatException.
            out.writeBoolean(s != null);
            if (s != null) out.writeUTF(s);
        }
    }

    /**
     * Builds a playlist from arrays of track details. A cancel stops adding tracks, and build
     * then gives no playlist.
     */
    static class PlaylistExpander {

        enum ExpanderState {QUEUED, RUNNING, COMPLETE, CANCELLED}

        private final String id;
        private final String name;
        String listType;
        String contentType;
        String source;
        String description;
        volatile ExpanderState state = ExpanderState.QUEUED;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file, taking the title, description and track type at the same
         * index.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            synchronized (this) {
                // Only QUEUED moves to RUNNING, so an expander cancelled before this call stays
                // CANCELLED.
                if (state == ExpanderState.QUEUED) state = ExpanderState.RUNNING;
            }
            // The title, description and type arrays must be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the new playlist, or null if the expander was cancelled.
         */
        synchronized Playlist build() {
            if (isCancelled()) return null;
            state = ExpanderState.COMPLETE;
            // Copied so tracks added after build don't change the returned playlist.
            return new Playlist(id, name, listType, contentType, source, description,
                    new ArrayList<>(tracks));
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
