/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. Each request
 * reads the named private file into a fresh AudioCacheMap through readCache. The map is registered
 * with AudioCacheService unless the service is being destroyed. The outcome goes out as exactly
 * one local broadcast.
 */
package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file
 * name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app990880.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev614087.app990880.extra.MERGE_AND_DELETE";

    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile. It does
     * not stop a read already under way; it only keeps the map that was read from being
     * registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /** Throws FileNotFoundException when the file does not exist. */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        final InputStream in = context.openFileInput(filename);
        try {
            // Built with the default cap and no eviction listener, so entries evicted while
            // reading go unreported, though evicted persisted files are still deleted.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(in);
            return map;
        } finally {
            // The stream is closed whether readFrom returns or throws.
            in.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            final AudioCacheMap map = readCache(this, filename);
            // A map read after onDestroy is dropped instead of registered, and CANCELLED is sent
            // instead of LOADED.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(filename, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException extends
            // it, so a missing file reports FILE_NOT_FOUND rather than ERROR.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        final Intent broadcastIntent = new Intent(result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT for this broadcast to match it.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // This service never acts on MERGE_AND_DELETE; it only copies the flag from the request to
        // the result, using false when it is absent.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
