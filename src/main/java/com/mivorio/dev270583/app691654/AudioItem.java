/*
 * Holds one playlist track's display tags, its uri and its TrackType. Tracks are compared by uri
 * and kind, and an item is written to and read from a Parcel field by field.
 */
package com.mivorio.dev270583.app691654;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an audio file at a URL, or an audio file bundled in
 * the app's assets (its uri relative to the playlist's folder).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, as the screens' RadioNNNNN_track_types arrays name them.
     */
    public enum TrackType {
        /**
         * Constants are written with name() and read back with valueOf, so renaming a constant
         * breaks any parcel that holds the old name.
         */
        ASSET, LIVE_STREAM, REMOTE_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is null, so isSameAs matches it only to itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType source = TrackType.ASSET;

    public AudioItem() {
    }

    /**
     * A shared item that no track of a playlist is the same as.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Returns false when first is null. A null second also gives false, because isSameAs
        // rejects null.
        return first != null && first.isSameAs(second);
    }

    /**
     * True for this very item, or a track of the same kind at the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        // Example: two ASSET items with the uri intro.mp3 are the same. The same uri as a
        // REMOTE_FILE is not. Two separate items with null uris never are.
        return other == this || (other != null && uri != null && uri.equals(other.uri) && source == other.source);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * True for a file at a URL, which the cache can download.
     */
    public boolean isDownloadable() {
        return source == TrackType.REMOTE_FILE;
    }

    /**
     * True when the uri is a web address worth showing and sharing.
     */
    public boolean hasShareableUri() {
        // Both LIVE_STREAM and REMOTE_FILE count.
        return source != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel, and source is written as its enum
        // name.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
