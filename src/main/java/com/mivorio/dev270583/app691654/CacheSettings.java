/*
 * Returns fixed answers for the cache switches. Each method returns the same constant on every
 * call, so downloading and keeping tracks are always on and contiguous downloading is always off.
 */
package com.mivorio.dev270583.app691654;

/**
 * The switches of the offline audio cache.
 */
public final class CacheSettings {
    /**
     * Tracks may be downloaded to the cache and deleted from it.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * A track's file is kept in the cache once it is downloaded.
     */
    public static boolean areTracksCached() {
        return true;
    }

    /**
     * Queued downloads are not restarted one after another by the screens.
     */
    public static boolean isDownloadContiguous() {
        return false;
    }
}
