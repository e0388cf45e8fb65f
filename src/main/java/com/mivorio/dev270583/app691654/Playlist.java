/*
 * Holds a playlist and moves through it. Screens or a playlist manager gather tracks with
 * PlaylistBuilder, whose build() copies its fields and tracks into a new Playlist. next() and
 * previous() then move the current index by the order and repeat mode. PlaylistFile writes a
 * playlist to a private app file as one JSON object and reads it back into a new Playlist,
 * restoring the index through setCurrentIndex so an index that no longer fits becomes -1. Both the
 * builder and the file loader use volatile flags so another thread can cancel them between steps.
 */
package com.mivorio.dev270583.app691654;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), its playback settings, its
 * identity and descriptive metadata, and the asset folder of its tracks.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: the user asked, or the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /**
     * One generator is shared by every playlist for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public String category;
    public String location;
    public String type;
    public String options;
    /**
     * The folder of the tracks in the app's assets: the part of the id before its last '/'.
     */
    public String folder = "";
    /**
     * The defaults, sequential with no repeat, match the builder's, so a playlist built without
     * settings plays once in order.
     */
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks are added only through PlaylistBuilder.build() and PlaylistFile.readPlaylist(); this
     * class never removes any.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The index is either -1 or a valid position: setCurrentIndex, next() and previous() all keep
     * it in that range.
     */
    private int currentIndex = -1;

    /**
     * True when a track of the given types is not bundled, so the playlist is built in the
     * background by its playlist manager.
     */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        // Types are paired with files by index, stopping at the shorter of the two arrays, so a
        // type with no file is never checked.
        for (int i = 0; i < types.length && i < res.getStringArray(trackFilesResId).length; i++) {
            // An unknown type name makes valueOf throw IllegalArgumentException. The first
            // non-ASSET type returns true at once.
            if (AudioItem.TrackType.valueOf(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 among them, give null rather than an exception, so
        // getCurrentItem() is null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the selection instead of throwing: on a list of 3 tracks, 5
        // becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test matters because currentIndex is -1 when nothing is current, and
        // isCurrentIndex(-1) would otherwise be true then.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, not equals, and the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 without scanning. Otherwise the first track whose uri is exactly
        // equal is chosen.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // Both 0 and -1 wrap to the end: with 4 tracks, index 0 or none gives 3, and index 2
            // gives 1. An empty list is left as it is.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the next track as the order and repeat mode say. A completed track is played again
     * when one track repeats; a shuffled playlist picks another track at random; at the end of the
     * list a manual move and repeating all tracks start again from the first.
     *
     * @return false when the playlist has ended (a completed last track with no repeat)
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds the index only when a track finished on its own, so the same track
        // plays again. A manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Shuffle never lands on the current track. With 5 tracks and current 2, nextInt(4) gives
        // 0 to 3; 0 and 1 are kept, while 2 and 3 shift to 3 and 4. A single-track list falls
        // through to the steps below.
        if (order == PlaylistOrder.SHUFFLE && items.size() > 1) {
            int index = random.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        // With 5 tracks, index 3 moves to 4 and returns true.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last track a manual move wraps to 0 whatever the repeat mode. A completed track
        // wraps only when all tracks repeat, and otherwise the index stays put and false ends
        // playback.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * True when the object is this playlist, or one with the same id and the same tracks.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // isSameAs needs a non-null id on this playlist, so two playlists with null ids match only
        // when they are the same object.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        // Tracks are compared pair by pair in order, so the same tracks in another order do not
        // match.
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other playlist is the same logical playlist, one with the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds a playlist: from the screen's four track arrays at once, or on a playlist manager's
     * worker thread, where it can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * The builder's public fields are copied as they are into the playlist by build().
         */
        public String id;
        public String title;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public String category;
        public String location;
        public String type;
        public String options;
        public String ownerClassName;
        public ExpandMode expandMode;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The three flags are volatile because addTracks may run on a worker thread while another
         * thread reads them or calls cancel().
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;

        /**
         * This constructor ignores the context and leaves id and title null, so the built playlist
         * gets an empty folder and isSameAs is always false for it.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // started is set before the loop, so isPending() turns false as soon as adding begins,
            // even if it is cancelled at once.
            started = true;
            running = true;
            // Cancel is checked before each track, so tracks already added are kept. Titles and
            // descriptions shorter than files leave the rest null, but types must have an entry
            // for every file.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = i < titles.length ? titles[i] : null;
                item.description = i < descriptions.length ? descriptions[i] : null;
                item.source = AudioItem.TrackType.valueOf(types[i]);
                items.add(item);
            }
            // running is cleared on both a full run and a cancelled one, so isRunning() alone
            // cannot tell them apart; isCancelled() can.
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.location = location;
            playlist.type = type;
            playlist.options = options;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            // The folder is the id up to its last '/', so "a/b/c" gives "a/b". An id with no '/',
            // or whose only '/' is its first character, gives "".
            playlist.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
            // The built playlist gets its own list, so adding more tracks to the builder later
            // does not change it, though both lists hold the same AudioItem objects.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * The playlist saved as JSON in a file of the app, with the time it was saved. Loading can be
     * cancelled from another thread by setting the state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the read loop in load().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Set only by the constructor that takes a playlist; save() needs it and fails without it.
         */
        private Playlist playlist;
        /**
         * Filled only by a load() that finishes; readPlaylist() builds from it.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // RUNNING is set first, so a cancel that arrives later is seen by the read loop, and
            // isRunning() is true during the read.
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked before each 8192-byte read, so the file is not read
                    // further once cancelled.
                    for (int n; state != LoaderState.CANCELLED && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns before parsing, leaving json and timestamp as they were
                // and the state CANCELLED.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // The whole file is decoded as UTF-8, the same encoding save() writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException, which reaches the caller as an
                // IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel that arrived during parsing is kept rather than replaced by DONE.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The playlist of the loaded file, or null when nothing was loaded.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Returns null both when nothing has been loaded and after a cancel, so callers cannot
            // tell these apart by the result.
            if (json == null || state == LoaderState.CANCELLED) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                // Text fields are optional and come back null when absent. save() writes null
                // fields with JSONObject.put, which drops the key, so they read back null as well.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.link = json.optString("link", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.category = json.optString("category", null);
                result.location = json.optString("location", null);
                result.type = json.optString("type", null);
                result.options = json.optString("options", null);
                result.folder = json.optString("folder", "");
                // order, repeatMode, tracks and each track's source are required. A missing key
                // throws JSONException and an unknown enum name throws IllegalArgumentException,
                // and both are rethrown as IOException.
                result.order = PlaylistOrder.valueOf(json.getString("order"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = track.optString("uri", null);
                    item.title = track.optString("title", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.description = track.optString("description", null);
                    item.source = AudioItem.TrackType.valueOf(track.getString("source"));
                    result.items.add(item);
                }
                // The index is set after the tracks are added, so it is checked against the loaded
                // list: a saved 7 with 5 tracks, or a missing value, gives -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the file, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs a PlaylistFile made with a playlist, and every track needs a non-null source,
            // since source.name() is called on each.
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("source", item.source.name()));
                }
                // The time is taken before writing and kept in timestamp, so it matches what the
                // file records.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("link", playlist.link)
                        .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                        .put("location", playlist.location).put("type", playlist.type)
                        .put("options", playlist.options).put("folder", playlist.folder)
                        .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name and keeps it private to
                // the app.
                OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    os.write(out.toString().getBytes("UTF-8"));
                } finally {
                    os.close();
                }
                // DONE is set only after the stream is closed. A JSON failure sets FAILED before
                // rethrowing.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
