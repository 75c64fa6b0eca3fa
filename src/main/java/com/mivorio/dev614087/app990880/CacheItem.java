package com.mivorio.dev614087.app990880;

/**
 * Cache record of one track: its status, whether the file is complete, the cache file name and the
 * saved seek position in ms.
 */
public final class CacheItem {

    public enum CacheState {
        /**
         * AudioCacheUpdater sets DOWNLOADED together with persisted.
         */
        NONE, READY, QUEUED, STREAMING, DOWNLOADING, DOWNLOADED, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Shared record: state NONE, not persisted, position 0.
     */
    private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

    public final CacheState state;
    public final boolean persisted;
    public final String fileName;
    public final int progress;

    public CacheItem(CacheState state, boolean persisted, String fileName, int progress) {
        this.state = state;
        this.persisted = persisted;
        this.fileName = fileName;
        this.progress = progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
