package com.mivorio.dev614087.app990880;

/**
 * Told by AudioCacheMap when an item's status really changes; may be called on any thread.
 */
public interface StatusListener {
    /**
     * Implementations that touch views must move to the main thread themselves.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
