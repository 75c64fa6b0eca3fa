/*
 * Keeps an in-memory AudioCacheMap for the currently selected cache file and runs downloads, loads
 * and saves for it through separate services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater), talking to them with intents and hearing back through local broadcasts.
 * Requests arrive either as onStartCommand actions or as AudioCacheApi calls on the bound service.
 * Each helper's broadcast is caught by an inner receiver, which updates item state in the cache
 * and re-broadcasts a result under this service's own action names. The static cacheMaps registry
 * is shared state: a map is registered under its filename before a helper is started with only
 * that filename. Item status changes stamp lastChangeTime, and a successful save stamps
 * lastSaveTime; comparing the two decides whether a save is needed. pendingUrls and
 * activeDownloads track the foreground download notification, and when the last active download
 * ends the cache is saved if changed and the notification removed.
 */
package com.mivorio.dev614087.app990880;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to the cache field. When that field is null, as it
 * is after onDestroy, the delegates return false, an empty string or CacheItem.empty() instead of
 * throwing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * The cache file whose map is held in cache. An empty string means no file has been selected
	 * yet, and selectFile then switches with merge enabled instead of saving a previous file
	 * first.
	 */
	private String currentFilename = "";
	/**
	 * Set by every item status change and by every completed load or merge. The value is compared
	 * with lastSaveTime, so for example a change at 5000 ms after a save at 4000 ms makes
	 * needsSave true.
	 */
	private long lastChangeTime;
	/**
	 * Set only when AudioCacheSaver reports SAVED for the file being saved. Cancelled or failed
	 * saves leave it unchanged, so needsSave stays true and the next saveIfNeeded tries again.
	 */
	private long lastSaveTime;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The file an AudioCacheLoader run was started for. startLoader refuses to start a second run
	 * with the same name, and loader broadcasts naming a different file are ignored. onCreate and
	 * onDestroy reset it to an empty string.
	 */
	private String loadingFilename;
	/**
	 * A file to load once the running save finishes. Each saver outcome starts the loader for it
	 * and clears it, and startLoader also clears it when it loads that name directly.
	 */
	private String queuedFilename = "";
	/**
	 * The file an AudioCacheSaver run was started for. It blocks a duplicate save of the same
	 * name, and it is matched against the filename in saver broadcasts so that stale results are
	 * ignored.
	 */
	private String savingFilename;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose download has been handed off and has not yet finished, been cancelled or failed.
	 * The set is created lazily and set back to null whenever it empties, so every reader checks
	 * for null first.
	 */
	private Set<String> pendingUrls;
	/**
	 * The number of showForegroundNotification calls not yet matched by a finished, cancelled or
	 * failed active download. Each decrement clamps it at zero, and reaching zero triggers
	 * saveIfNeeded and stopForeground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * A process-wide registry from cache filename to map, through which getCache hands maps to
	 * other code by name. A ConcurrentHashMap rejects null keys and values, so registerCache
	 * filters them out and treats a null map as removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The capacity passed to every AudioCacheMap this class constructs.
	 */
	static int getDefaultCacheSize() { return 1024; }
    /**
     * Attached to every map the service adopts. It turns each file deletion reported by the map
     * into a DELETED broadcast, or into an ERROR broadcast carrying the unable-to-delete text with
     * the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onFileDeleted(String fromUri, String localPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, localPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };
	/**
	 * Built during field initialisation so that cache is never null before onCreate. onCreate
	 * still rebuilds it if it is null or the shared emptyCache.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

    /**
     * Registers a map under a filename, or removes the entry when the map is null. A null or empty
     * filename is ignored. startSaver calls this before starting AudioCacheSaver, which is given
     * only the filename.
     */
    static public void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * is not present in the registry.
	 */
	static public AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		} else {
			return null;
		}
	}

	/**
	 * Persists a "notfound_" + filename flag in the private "AudioCacheService" preferences.
	 * apply() writes the change asynchronously. The flag is only ever set to true here, and
	 * isMarkedNotFound reads it so that mergeAndDeleteFile skips that file afterwards.
	 */
	static private void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Does nothing for a null or empty name, a null map, or a name already being saved.
	 * savingFilename is set before the service starts so that the saver's reply can be matched to
	 * this request. ContextCompat.startForegroundService uses startForegroundService on Android O
	 * and later.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.mivorio.dev614087.app990880.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Does nothing for a null or empty name or for the name already loading. Starting a load for
	 * the queued name also clears the queue, so the saver receiver does not load that file a
	 * second time.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app990880.extra.FILENAME", filename);
			loadingFilename = filename;
			this.startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Attached to every map the service adopts. Stamping lastChangeTime on each status change is
	 * what makes needsSave true. The change is then broadcast as STATUS_CHANGE and passed on to
	 * statusListener if one is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

	/**
	 * If no map is registered for filename, a fresh empty map is created, registered and handed to
	 * the loader; the loader's LOADED broadcast later calls this again with merge true. If a map
	 * is registered, it takes over both listeners and becomes cache. When merge is set and it is a
	 * different object from the old cache, the old map's items are first merged into it.
	 */
	private void switchToFile(String filename, boolean merge) {
		AudioCacheMap inProgress = getCache(filename);
		if (inProgress == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			startLoader(filename);
		} else {
            inProgress.evictionListener = evictionListener;
            inProgress.statusListener = cacheStatusListener;
			if (merge && cache != null && inProgress != cache) {
				inProgress.mergeFrom(cache);
			}
			cache = inProgress;
		}
		currentFilename = filename;
	}

	/**
	 * Returns false for a null or empty name, or when the flag was never written.
	 */
	static private boolean isMarkedNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * Saves the current file only when a status change or load has happened since the last
	 * successful save.
	 */
	private void saveIfNeeded() {
		if (needsSave()) {
			final long saveTime = System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Like the other broadcast helpers, this sends through LocalBroadcastManager, so only
	 * receivers in this process see it. It may only be called after onCreate has set
	 * localBroadcastManager.
	 */
	void broadcastDownloaded(String uri, String path) {
	    // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", uri);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent both by the eviction listener and by a successful deleteFromCache.
     */
    void broadcastDeleted(String uri, String path) {
	    // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", uri);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE extra, so receivers cannot tell which item
     * or file failed.
     */
    void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The URI goes in the FILE extra and the readable text in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String uri, String message) {
        // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

	/**
	 * Sent after a normal load of the current file and after a merge-and-delete, in both cases
	 * with the loaded file's name.
	 */
	void broadcastLoaded(String filename) {
	    // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for both loader and saver cancellations, so the filename is the only thing a listener
     * has to tell them apart.
     */
    void broadcastCancelled(String filename) {
	    // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status is sent by enum name, so it must be non-null or status.name() throws.
     */
    void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.STATUS", status.name());
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent instead of starting a download when the item's local file already exists and overwrite
     * was not requested.
     */
    void broadcastAlreadyInCache(String uri, String path) {
        // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", uri);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Registering first makes the current map reachable under its name for the saver. The save
     * itself is skipped if a save of that file is already running.
     */
    private void saveCurrent() {
		registerCache(currentFilename, cache);
		saveCacheFile(currentFilename);
	}

	/**
	 * Both fields start at 0, so a new service with no changes reports false. For example, after a
	 * change at 1000 ms and a save at 1200 ms it also reports false until the next change.
	 */
	private boolean needsSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * On Android O and later, notifications must use a channel, so the "audio_cache" channel used
	 * by getNotificationBuilder is created here. It has low importance, is hidden on the lock
	 * screen, and shows no badge, lights or vibration. Each receiver is registered only if its
	 * field is null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
		// Replaces a missing or shared empty map with a private one before listeners are attached,
		// so that listeners are not set on the shared emptyCache.
		if (cache == null || cache == AudioCacheMap.emptyCache) {
	        cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
		}
		// Without this listener, status changes on the initial map would not stamp lastChangeTime,
		// and they would never trigger a save.
		cache.statusListener = cacheStatusListener;
		// Listens for the downloader's five result actions. Each one is routed by action inside
		// FileDownloaderReceiver.
		if (downloaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev614087.app990880.FileDownloader.broadcast.DOWNLOADED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.FileDownloader.broadcast.DOWNLOADING");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.FileDownloader.broadcast.PROGRESS");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.FileDownloader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.FileDownloader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
			}
		}
		// Resetting savingFilename after registering clears any earlier name, so the first save of
		// any file is not blocked.
		if (saverReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.SAVED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
				savingFilename = "";
			}
		}
		// Resetting loadingFilename after registering clears any earlier name, so the first load
		// of any file is not blocked.
		if (loaderReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.LOADED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
				loadingFilename = "";
			}
		}
		// Receives results for downloads that were recorded into a cache file other than the
		// current one.
		if (updaterReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.SAVED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.CANCELLED");
			statusIntentFilter.addAction("com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
			}
		}
	}

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so a value
     * set by one caller stays on later notifications unless it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The map saved is always the current cache, stored under the given filename, whichever file
     * that map was loaded from.
     */
    private void saveCacheFile(String filename) {
		startSaver(filename, cache);
	}

    /**
     * Set semantics make a repeated add of the same URI harmless.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * False when nothing is pending or the URI is null. startDownload uses it to avoid sending a
     * second request for the same URI.
     */
    boolean isPending(String fromUri) {
	    return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}

	/**
	 * Receivers are unregistered first, so no helper broadcast can reach the service once cache
	 * has been cleared.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run while cache is still set, because startSaver registers and saves the map
		// it is given.
		saveIfNeeded();
		// Detaching the listeners stops a map that may stay in cacheMaps from calling back into a
		// destroyed service.
		if (cache != null) {
	        cache.statusListener = null;
            cache.evictionListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent's action, so the intent and its action must be non-null. START and
	 * SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means Android does not
	 * recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		
		if (action.equals("com.mivorio.dev614087.app990880.AudioCache.action.START")) {

		} else if (action.equals("com.mivorio.dev614087.app990880.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If no file is current
			// either, startSaver ignores the empty name.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save happens only when needsSave is true. Without it,
			// the save is unconditional.
			if (!intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.ONLY_IF_CHANGED", false) || needsSave()) {
				saveCacheFile(filename);
			}
		} else if (action.equals("com.mivorio.dev614087.app990880.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
			// Uses the same fallback to the current file as SAVE_CACHE. startLoader then skips the
			// request if that file is already loading.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev614087.app990880.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD")) {
		    // The optional PendingIntent is carried through the download and sent when an autoplay
		    // download completes.
		    final PendingIntent pendingActivityIntent = intent.getParcelableExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT");
			startDownload(intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FROM_URI"),
			        intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", false),
                    pendingActivityIntent);
        } else if (action.equals("com.mivorio.dev614087.app990880.AudioCache.action.DELETE")) {
        	// Deletion runs in the background, and its outcome is reported by broadcast.
        	deleteFromCache(intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FROM_URI"));
		}
		
		return Service.START_NOT_STICKY;
	}

	private StatusListener statusListener;

	@Override
	public boolean downloadFile(String fromUri) {
        // A plain download with no overwrite, no autoplay and no PendingIntent.
        return startDownload(fromUri, false, false, null);
	}

    /**
     * Every call adds one to activeDownloads, and each finished active download subtracts one.
     * Calling startForeground again with the same id replaces the notification rather than adding
     * another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingActivityIntent) {
	    if (isPending(fromUri)) {
	        return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A download starts when overwrite is set, when the map has no local file, or when
            // that file is missing on disk. For example, with hasLocalFile true, overwrite false
            // and an existing path, all three tests fail and the else branch reports
            // ALREADY_IN_CACHE. With no local file, new File("") is tested, but the second clause
            // has already chosen the download.
            if ((overwrite || !cache.hasLocalFile(fromUri)) || !(new File(cache.hasLocalFile(fromUri) ? cache.getLocalPath(fromUri) : "").exists())) {
                if (ConnectivityChecker.isDownloadAllowed()) {
                    // The notification is shown before the status change, so the service is in the
                    // foreground before any work is queued.
                    final Notification notification = getNotificationBuilder().setContentText("")
                            .build();
                    showForegroundNotification(notification);
                    // Setting QUEUED goes through cacheStatusListener, which also stamps
                    // lastChangeTime.
                    cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                    final File dir = new File(cache.getCacheDirectory());
                    // Creates the cache directory, if it is missing, before the downloader writes
                    // into it.
                    dir.mkdirs();
                    final String tempPath = cache.generateTempPath(fromUri);
                    cache.setItemTempPath(fromUri, tempPath);
                    Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
                    fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", fromUri);
                    fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.TO_PATH", cache.getLocalPath(fromUri));
                    fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.ACCEPT_HEADER", "audio/*");
                    fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", autoplay);
                    // Tagging the request with the current file lets the receiver tell, through
                    // isCurrent, whether a result belongs to the file still selected or to one
                    // switched away from.
                    fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingActivityIntent != null) {
                        fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT", pendingActivityIntent);
                    }
                    fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    fileDownloadIntent.putStringArrayListExtra("com.mivorio.dev614087.app990880.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(fileDownloadIntent);
                    // Marking the URI pending after the handoff makes repeat calls for the same
                    // URI return early.
                    addPending(fromUri);
                    return true;
                }
            } else {
                cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, cache.getLocalPath(fromUri));
                return true;
            }
        }
        return false;
	}
	
	/**
	 * Returns true once the preconditions hold, even though the file is deleted asynchronously;
	 * the outcome arrives later as DELETED or ERROR. Returns false when
	 * ConnectivityChecker.isDownloadAllowed() is false or the map has no local file for the URI.
	 */
	@Override
	public boolean deleteFromCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isDownloadAllowed() && cache.hasLocalFile(fromUri)) {
	        final String localPath = cache.getLocalPath(fromUri);
            if (localPath != null && localPath.length() > 0) {
                if ((new File(localPath)).exists()) {
                    // The callback reads the cache field when it runs, so it updates whichever map
                    // is current at that time.
                    final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean wasDeleted) {
                            if (wasDeleted) {
                                cache.setItemPersisted(fromUri, false);
                                cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, localPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    });
                    deleter.execute(localPath);
                } else {
                    cache.setItemPersisted(fromUri, false);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
	}

	/**
	 * The filename must be non-null. Selecting the current file does nothing. If another file is
	 * current, it is saved and the service switches without merging. If no file was current, it
	 * switches with merge, so items gathered before any selection carry into an already-registered
	 * map. With cache null, it simply switches.
	 */
	@Override
	public void selectFile(String filename) {
		if (filename.length() > 0) {
			// Save previous
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					saveCurrent();
				} else {
					switchToFile(filename, true);
					return;
				}
			}
			switchToFile(filename, false);
		}
	}

	@Override
	public void mergeAndDeleteFile(String filename) {
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev614087.app990880.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev614087.app990880.extra.MERGE_AND_DELETE", true);
			this.startService(intent);
		}
	}
	
	@Override
	public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState prevState = cache.getItemStatus(fromUri);
            if (prevState == CacheItem.CacheState.QUEUED || prevState == CacheItem.CacheState.DOWNLOADING) {
                final Intent fileDownloadIntent = new Intent("com.mivorio.dev614087.app990880.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", fromUri);
                fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.TIMESTAMP", System.currentTimeMillis());
                fileDownloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(fileDownloadIntent);
            }
        }
    }

	@Override
	public boolean isTracked(String key) {
		if (cache != null) {
			return cache.isTracked(key);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean hasLocalFile(String key) {
		if (cache != null) {
			return cache.hasLocalFile(key);
		} else {
			return false;
		}
	}

	@Override
	public void setItemPersisted(String key, boolean persisted) {
		if (cache != null) {
			cache.setItemPersisted(key, persisted);
		}
	}

    @Override
	public void setItemStatus(String key, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemStatus(key, status);
		}
	}

    @Override
	public void setItemProgress(String key, int progress) {
		if (cache != null) {
			cache.setItemProgress(key, progress);
		}
	}

    @Override
	public void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setItemProgressStatus(key, progress, status);
		}
	}

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    @Override
	public CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getCacheItem(key);
		} else {
			return CacheItem.empty();
		}
	}

    @Override
	public String getLocalPath(String key) {
		if (cache != null) {
			return cache.getLocalPath(key);
		} else {
			return "";
		}
	}

    @Override
	public String getTempPath(String key) {
		if (cache != null) {
			return cache.getTempPath(key);
		} else {
			return "";
		}
	}

	@Override
	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		} else {
			return "";
		}
	}

	/**
	 * LocalBroadcastManager delivers broadcasts on the main thread, so these handlers run one at a
	 * time there. Each result is acted on only if it was tagged with the current file or its URI
	 * is tracked by the current map. The one exception is DOWNLOADED for another file, which is
	 * also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.AUDIO_CACHE_FILENAME");
            // False when the request carried no filename, for example one started before any file
            // was selected and tagged with an empty name that no longer matches.
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.mivorio.dev614087.app990880.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI pending here as well, so downloads started outside
                    // startDownload also suppress duplicate requests.
                    addPending(fromUri);
                    // Broadcast downloading
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.mivorio.dev614087.app990880.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            } if ("com.mivorio.dev614087.app990880.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Update status
                    if ((isCurrent || cache.isTracked(fromUri))) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.TO_PATH");
                        // The item is marked persisted before its status changes, so a listener
                        // reacting to DOWNLOADED already sees the file as stored.
                        cache.setItemPersisted(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Sends the caller's PendingIntent on completion. A CanceledException,
                        // raised when its creator has cancelled it, is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingActivityIntent = intent.getParcelableExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT");
                            if (pendingActivityIntent != null) {
                                try {
                                    pendingActivityIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // The decrement applies only to downloads for the current file or still
                        // pending ones. This keeps activeDownloads in step with the
                        // showForegroundNotification calls.
                        boolean isActive = isCurrent;
                        if (!isCurrent && isPending(fromUri)) {
                            isActive = true;
                        }
                        // Update pending
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isActive) {
                            activeDownloads--;
                            // Once the last active download finishes, the cache is saved if it
                            // changed and the foreground notification is removed.
                            // stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // If it's not the current cache, ask the updater to save it
                    if (!isCurrent) {
                        final String localPath = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && localPath != null && localPath.length() > 0) {
                            final Intent updaterIntent = new Intent("com.mivorio.dev614087.app990880.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copy extras before setting values so that any values
                            // override extras values (in case some become the same)
                            if (intent != null) {
                                // The downloader's extras are copied first, so the three values
                                // set next replace any same-named extras. For example, KEY becomes
                                // fromUri and PATH becomes TO_PATH.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev614087.app990880.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev614087.app990880.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
			} else if ("com.mivorio.dev614087.app990880.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
					final long progress = intent.getLongExtra("com.mivorio.dev614087.app990880.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev614087.app990880.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.TO_PATH");
                    // The notification text is the last path segment, split on '/' or else on '\'.
                    // For example, "/d/cache/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives
                    // "b.mp3", and "track" stays "track".
                    String title = "";
                    if (toPath != null) {
                        int offset = toPath.lastIndexOf('/');
                        if (offset < 0) {
                            offset = toPath.lastIndexOf('\\');
                        }
                        if (offset >= 0) {
                            title = toPath.substring(offset + 1);
                        } else {
                            title = toPath;
                        }
                    }
                    // Update progress on the notification
                    final Notification notification = getNotificationBuilder().setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Reusing the foreground notification's id updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev614087.app990880.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
                    // Cancellation uses the same pending and counter bookkeeping as completion,
                    // but sends no result broadcast.
                    cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean isActive = isCurrent;
                    if (!isCurrent && isPending(fromUri)) {
                        isActive = true;
                    }
                    // Update pending
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (isActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
			} else if ("com.mivorio.dev614087.app990880.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isTracked(fromUri))) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                    // When present, the downloader's message is sent as the FILE extra of an ERROR
                    // broadcast. Otherwise the generic broadcastError is used.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        broadcastError();
                    }
                    boolean isActive = isCurrent;
                    if (!isCurrent && isPending(fromUri)) {
                        isActive = true;
                    }
                    // Update pending
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (isActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
			}
		}
	}

	/**
	 * Handles results of recording downloads into files other than the current one. A URI still
	 * pending here counts as an active download, and finishing it updates the counter the same way
	 * as in FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
			    // Update status of saved item
				final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
                    final String localPath = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.PATH");
                    // As for direct downloads, autoplay fires the caller's PendingIntent once the
                    // entry has been recorded.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingActivityIntent = intent.getParcelableExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT");
                        if (pendingActivityIntent != null) {
                            try {
                                pendingActivityIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
					if (isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
                        broadcastDownloaded(fromUri, localPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
					} else {
                        // A URI that is not pending is still reported as downloaded, without any
                        // change to the counter.
                        broadcastDownloaded(fromUri, localPath);
                    }
				}
			} else if ("com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
			    final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
				    // isPending has just returned true, so pendingUrls is non-null and isActive
				    // always becomes true.
				    boolean isActive = false;
                    if (pendingUrls != null) {
                        isActive = true;
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (isActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
			} else if ("com.mivorio.dev614087.app990880.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    boolean isActive = false;
                    if (pendingUrls != null) {
                        isActive = true;
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (isActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
		}
	}

	/**
	 * Handles loader results. A normal load is adopted only if its file is still current. A
	 * merge-and-delete load folds the other file into the current map and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean merged = false;
						// otherCache is the map loaded from the other file. The current items are
						// merged into it, and it then becomes cache under the current filename.
						// For example, loading B while A is current leaves A registered with B's
						// items plus A's, and B unregistered.
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap otherCache = getCache(filename);
							if (otherCache != null) {
								if (otherCache != null) {
                                    otherCache.evictionListener = evictionListener;
                                    otherCache.statusListener = cacheStatusListener;
									if (otherCache != cache && cache != null) {
										otherCache.mergeFrom(cache);
									}
									cache = otherCache;
									registerCache(currentFilename, cache);
								}
								// Delete the merged cache file in the background
								final File f = getFileStreamPath(filename);
                                final String fullPath = f.getAbsolutePath();
							    if (f.exists()) {
                                    // The delete result is ignored. The not-found flag set next
                                    // stops later merge attempts on this file whether or not the
                                    // delete succeeded.
                                    final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean wasDeleted) {
                                        }
                                    });
                                    deleter.execute(fullPath);
								}
								markNotFound(AudioCacheService.this, filename);
								merged = true;
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}
						// Stamping a change makes the next saveIfNeeded write the combined map
						// under the current filename.
						if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
						}
					} else {
						// A load for a file that is no longer current is left registered but not
						// adopted, and loadingFilename stays set.
						if (filename.equals(currentFilename)) {
							switchToFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
                            lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.MERGE_AND_DELETE", false);
				// For a merge load, a missing file is only flagged, so mergeAndDeleteFile will not
				// ask for it again. For a normal load, an error is broadcast and the empty map
				// from switchToFile stays in use.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev614087.app990880.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app990880.extra.MERGE_AND_DELETE", false);
				// Errors during a merge load are dropped without a broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	
	/**
	 * Every outcome for the tracked save clears savingFilename and starts any queued load. Only
	 * SAVED stamps lastSaveTime, so after a cancel or an error needsSave remains true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.mivorio.dev614087.app990880.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

    /**
     * Sent after AudioCacheSaver confirms the save of the file named in savingFilename.
     */
    void broadcastSaved(String filename) {
        // Broadcast to the local BroadcastReceiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev614087.app990880.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev614087.app990880.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
