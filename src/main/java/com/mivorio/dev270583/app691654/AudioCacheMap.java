/*
 * Keeps a cache record for each uri (state, completion, file path, play position and duration) in
 * insertion order, and flattens the records into a Parcel for the saver and loader services. Every
 * setter goes through item(), which creates a record the first time a uri is touched. The getters
 * fall back to CacheItem.empty() without adding a record, so hasItem becomes true only after some
 * setter has run. A state change is the only event reported to the listener.
 */
package com.mivorio.dev270583.app691654;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's tracks by uri, with their files in the cache folder of the app.
 */
public class AudioCacheMap implements PendingTask, Parcelable {

    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores a record on first use, so writing any field for a new uri also makes
     * hasItem true for that uri.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(MivorioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    @Override
    public void setItemState(String fromUri, int duration, CacheItem.CacheState state) {
        // The duration is stored before setState, so a listener told about the new state already
        // sees the new duration.
        item(fromUri).duration = duration;
        setState(fromUri, state);
    }

    @Override
    public void setState(String fromUri, CacheItem.CacheState state) {
        item(fromUri).state = state;
        if (listener != null) {
            listener.onStateChanged(fromUri, state);
        }
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setCompleted(String fromUri, boolean completed) {
        item(fromUri).completed = completed;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).completed;
    }

    @Override
    public CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The name of the track's file in the cache: the last part of its uri, behind the uri's hash
     * so that files of the same name from different places do not meet.
     */
    @Override
    public String getFileName(String fromUri) {
        // Example: a uri whose path ends in song.mp3 gives the hex of its hashCode, a dash, then
        // song.mp3. toHexString prints a negative hash as eight hex digits with no minus sign.
        return Integer.toHexString(fromUri.hashCode()) + "-" + Uri.parse(fromUri).getLastPathSegment();
    }

    @Override
    public String createPath(String fromUri) {
        return new File(getCacheDirPath(), getFileName(fromUri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes a leading count, then for each entry: key, state name, completed as 0 or 1, path,
        // position and duration. createFromParcel reads in this same order, so both must change
        // together. The listener is not written, so a copy read back from a parcel has no
        // listener.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.completed ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.position);
            out.writeInt(item.duration);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                // valueOf throws IllegalArgumentException for a name that is no longer in the
                // enum, and AudioCacheLoader reports that as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.completed = in.readInt() != 0;
                item.path = in.readString();
                item.position = in.readInt();
                item.duration = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
