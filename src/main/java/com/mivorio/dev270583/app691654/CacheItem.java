/*
 * Keeps the cache's record of one track: its download or playback state, whether its file is
 * complete, where the file lives, and the playback position and length. empty() gives a fresh
 * record with state NONE, not completed, an empty path and zero position and duration.
 */
package com.mivorio.dev270583.app691654;

/**
 * The cache's record of one track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True when the track's file is downloaded whole.
     */
    public boolean completed;
    /**
     * Where the file is kept in the cache folder.
     */
    public String path = "";
    /**
     * Where playback was, in milliseconds, and the track's length.
     */
    public int position;
    public int duration;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
