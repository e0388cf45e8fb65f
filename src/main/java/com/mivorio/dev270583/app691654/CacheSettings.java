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
}
