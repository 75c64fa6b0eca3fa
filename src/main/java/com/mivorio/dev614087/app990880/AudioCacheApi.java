/*
 * Declares per-key entry getters and setters named like AudioCacheMap's, plus download, delete and
 * file-selection operations, most of which report success as a boolean.
 */
package com.mivorio.dev614087.app990880;

import android.app.PendingIntent;

/**
 * Cache operations offered by AudioCacheService to the screens bound to it.
 */
public interface AudioCacheApi {
    boolean downloadFile(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingActivityIntent);

    boolean deleteFromCache(String fromUri);

    void selectFile(String filename);

    void mergeAndDeleteFile(String filename);

    void cancelDownload(String fromUri);

    boolean isTracked(String key);

    boolean hasLocalFile(String key);

    void setItemPersisted(String key, boolean persisted);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    /**
     * Sets progress and status together in one call instead of two separate setter calls.
     */
    void setItemProgressStatus(String key, int progress, CacheItem.CacheState status);

    CacheItem getCacheItem(String key);

    String getLocalPath(String key);

    String getTempPath(String key);

    String getCacheDirectory();
}
