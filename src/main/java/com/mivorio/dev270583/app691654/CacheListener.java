/*
 * Lets a listener be told the new state of a cached track, named by its path.
 */
package com.mivorio.dev270583.app691654;

/**
 * Hears the state changes of the audio cache's tracks.
 */
public interface CacheListener {
    void onStateChanged(String path, CacheItem.CacheState state);
}
