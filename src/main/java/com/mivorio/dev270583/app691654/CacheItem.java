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

    public static CacheItem empty() {
        return new CacheItem();
    }
}
