/*
 * Holds a playlist's six string fields and its ordered tracks, and two helpers that fill one.
 * PlaylistLoader streams a Playlist to or from a private app file in a fixed binary order. The
 * Playlist(PlaylistLoader, Context) constructor copies what a load produced into a new instance.
 * PlaylistBuilder collects tracks from parallel arrays and produces a fresh Playlist whose two
 * folder fields both come from its folderId. Both helpers keep a volatile mode that another thread
 * can set to CANCELLED, which stops their track loops between items.
 */
package com.cyritix.loudalarms;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app file; PlaylistBuilder
 * expands a loaded playlist with tracks.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * The fields start as empty strings so a fresh playlist can be saved, since writeUTF throws on
     * null.
     */
    String playlistId = "";
    String folderId = "";
    String name = "";
    String description = "";
    String source = "";
    String targetFolderId = "";
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that the loader read from a file of the app of this context.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Copies the fields and the track list, so later changes to the loader's list don't reach
        // this one; the Track objects themselves are shared, and their fields are final.
        Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        folderId = loaded.folderId;
        name = loaded.name;
        description = loaded.description;
        source = loaded.source;
        targetFolderId = loaded.targetFolderId;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Reads or writes a playlist as an app file: the time it was saved, the playlist's fields,
     * then its tracks. Cancelling (mode CANCELLED) stops a load; isFinished tells that it stopped
     * so. A good load or save ends in DONE, one that threw in FAILED.
     */
    public static class PlaylistLoader {
        enum LoaderMode { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a cancel set on another thread is seen by the track loop of a running
         * load.
         */
        volatile LoaderMode mode = LoaderMode.PENDING;
        /**
         * Milliseconds since the epoch: set from the clock by save, and read back from the file's
         * first eight bytes by load.
         */
        long timestamp;
        private final Playlist playlist;

        PlaylistLoader() {
            this(new Playlist());
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isFinished() {
            return mode == LoaderMode.CANCELLED;
        }

        /**
         * Only PENDING is moved to RUNNING, and tracks are read only while the mode is RUNNING, so
         * a loader cancelled before or during the load still fills the header fields but stops
         * adding tracks. Tracks are appended, so loading twice into one loader doubles them. Any
         * IOException, including a file that can't be opened, sets FAILED and is rethrown.
         */
        void load(Context context, String filename) throws IOException {
            if (mode == LoaderMode.PENDING) {
                mode = LoaderMode.RUNNING;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                playlist.playlistId = in.readUTF();
                playlist.folderId = in.readUTF();
                playlist.name = in.readUTF();
                playlist.description = in.readUTF();
                playlist.source = in.readUTF();
                playlist.targetFolderId = in.readUTF();
                // The count is stored before the tracks; a zero or negative count reads none.
                // Example: with a count of 3 and a cancel after the first track, one track is kept
                // and the mode stays CANCELLED.
                for (int count = in.readInt(); count > 0 && mode == LoaderMode.RUNNING; count--) {
                    playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                mode = LoaderMode.FAILED;
                throw e;
            }
            // Only a load that was still RUNNING becomes DONE; a cancelled one stays CANCELLED, so
            // isFinished reports it.
            if (mode == LoaderMode.RUNNING) {
                mode = LoaderMode.DONE;
            }
        }

        /**
         * Unlike load, save always enters RUNNING, even from CANCELLED, and writes every track.
         * The layout must match load exactly: a long timestamp, six UTF strings in the same order,
         * an int count, then four strings per track. MODE_PRIVATE replaces any earlier file of
         * that name.
         */
        void save(Context context, String filename) throws IOException {
            mode = LoaderMode.RUNNING;
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeUTF(playlist.playlistId);
                out.writeUTF(playlist.folderId);
                out.writeUTF(playlist.name);
                out.writeUTF(playlist.description);
                out.writeUTF(playlist.source);
                out.writeUTF(playlist.targetFolderId);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                mode = LoaderMode.FAILED;
                throw e;
            }
            mode = LoaderMode.DONE;
        }
    }

    /**
     * Builds the playlist playlistId from tracks: title, description, name and folderId become the
     * playlist's name, description, source and folders. A cancelled builder builds nothing.
     */
    public static class PlaylistBuilder {
        enum PlaylistBuilderMode { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel from another thread stops withTracks between tracks and makes
         * build return null.
         */
        volatile PlaylistBuilderMode mode = PlaylistBuilderMode.PENDING;
        String title = "";
        String description = "";
        String name = "";
        String folderId;
        private final String playlistId;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistBuilder(String playlistId, String folderId) {
            this.playlistId = playlistId;
            this.folderId = folderId;
        }

        /**
         * Appends tracks only while the mode is RUNNING, so nothing is added after build or
         * cancel. The other arrays are indexed by the files array and must be at least as long as
         * it.
         */
        PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (mode == PlaylistBuilderMode.PENDING) {
                mode = PlaylistBuilderMode.RUNNING;
            }
            for (int i = 0; i < files.length && mode == PlaylistBuilderMode.RUNNING; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Maps title to name, description to description and name to source, and sets both folder
         * fields from folderId. The track list is copied into the new playlist.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.folderId = folderId;
            playlist.targetFolderId = folderId;
            playlist.name = title;
            playlist.description = description;
            playlist.source = name;
            playlist.tracks.addAll(tracks);
            mode = PlaylistBuilderMode.DONE;
            return playlist;
        }

        void cancel() {
            mode = PlaylistBuilderMode.CANCELLED;
        }

        boolean isCancelled() {
            return mode == PlaylistBuilderMode.CANCELLED;
        }
    }
}
