/*
 * Runs as a foreground IntentService that saves the AudioCacheMap registered with
 * AudioCacheService under the requested file name. Requests are handled one at a time on a worker
 * thread, and each one ends in exactly one local broadcast. If writeCache fails before the rename,
 * the previous file is left intact. createNotification supplies the notice this service shows
 * while it runs.
 */
package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that private file (temp file, then
 * rename) and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app990880.extra.FILENAME";

    /**
     * A fixed id, so repeated starts replace one notification instead of adding more.
     */
    private static final int NOTIFICATION_ID = 880002;

    /**
     * Checked only before writing; a write already under way still runs to the end.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** Ongoing low-importance notice on the "audio_cache" channel, shared with AudioCacheUpdater. */
    static Notification createNotification(Context context) {
        // Channels exist only from Android O on. Creating a channel whose id already exists does
        // not add a second one, so calling this on every start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * static synchronized takes the class lock, so two writes through this method never overlap on
     * the same .tmp name.
     */
    static synchronized void writeCache(Context context, String filename, AudioCacheMap map) throws IOException {
        final String tempName = filename + ".tmp";
        final OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
        // renameTo reports failure by returning false rather than throwing; in that case, as when
        // writeTo throws, the .tmp file is left behind.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + tempName);
        }
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground at once, before
     * the request waits in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays the result when no map is registered under the filename or when the write
        // throws.
        String result = BROADCAST_ERROR;
        // Cancellation is checked before the map lookup result, so it wins even when no map is
        // registered.
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                // The live map is written, not a copy; writeTo holds the map's lock, so setters on
                // other threads wait until the JSON is out.
                writeCache(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
