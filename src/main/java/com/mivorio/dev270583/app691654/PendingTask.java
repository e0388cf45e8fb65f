/*
 * Sets out how callers read and update the cache's records of tracks, each keyed by the uri the
 * track is downloaded from, including state, path, position and completion. setListener lets a
 * CacheListener hear state changes.
 */
package com.mivorio.dev270583.app691654;

/**
 * The audio cache's record of its tracks, each by the uri it is downloaded from.
 */
public interface PendingTask {
    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setPosition(String fromUri, int position);

    void setItemState(String fromUri, int duration, CacheItem.CacheState state);

    void setState(String fromUri, CacheItem.CacheState state);

    void setPath(String fromUri, String toPath);

    void setCompleted(String fromUri, boolean completed);

    boolean hasItem(String fromUri);

    /**
     * True when the track's file is downloaded whole.
     */
    boolean isCached(String fromUri);

    CacheItem.CacheState getState(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String createPath(String fromUri);
}
