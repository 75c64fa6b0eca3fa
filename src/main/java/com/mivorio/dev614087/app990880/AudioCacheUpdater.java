package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY stored at PATH) in a cache file that is not the current one:
 * uses the map registered for AUDIO_CACHE_FILENAME or reads the file, marks the item persisted and
 * DOWNLOADED, saves it and broadcasts SAVED, CANCELLED or ERROR with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Only this action does work; an intent with any other action returns without a broadcast.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev614087.app990880.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev614087.app990880.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev614087.app990880.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev614087.app990880.extra.PATH";

    private static final int NOTIFICATION_ID = 880003;

    /**
     * Set by onDestroy on the main thread and read on the worker thread. It is checked once, after
     * the map is obtained, so a write already begun still finishes.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts the foreground notification again before the intent is queued.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR when reading or writing throws IOException; the broadcast below is still
        // sent.
        String result = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing cache file starts an empty map of the default size, which the
                    // write below then creates.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                // Only the last name of PATH is stored, not its folder.
                map.setItemTempPath(key, new File(path).getName());
                map.setItemPersisted(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, map);
                result = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get the same KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
