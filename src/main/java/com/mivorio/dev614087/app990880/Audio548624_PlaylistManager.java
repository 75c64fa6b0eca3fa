/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query helpers can read the
 * current phase from any ContextWrapper without a service instance. The last loaded or expanded
 * playlist is held in a static field: a load fills it, an expand reads it and replaces it, and a
 * save writes it out. Cancel intents take effect in onStartCommand on the main thread, not in the
 * queue, so they can interrupt work already running.
 */
package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app990880.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app990880.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app990880.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548624_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager";

	/**
	 * Fallback age limit of 86400000 ms (24 hours), used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the result of one request is still there for later expand and save requests, even
	 * across service instances.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio548624_PlaylistManager() {
		super("Audio548624_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent for this service with a max age of 0, which turns off the
	 * staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio548624_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the load was cancelled or failed, the file was stale,
	 * missing or unreadable; in the last three cases the reason is stored as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				long startReadXspfTime = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load returns null without changing the status, so the
				// caller decides which broadcast to send.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// The age is measured from when reading started. With a limit of 86400000 and a
				// timestamp 90000000 ms earlier, the age exceeds the limit and the result is
				// STALE; a timestamp later than the start gives a negative age and is also treated
				// as stale.
				long ageMillisecs = startReadXspfTime
						- loader.timestamp;

				if (maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// AudioService is told about the playlist here, before onHandleIntent stores it or
				// broadcasts it.
				Playlist thisPlaylist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(thisPlaylist);
				playlist = thisPlaylist;
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(errorStatus);
		}

		return playlist;
	}

	public static String getPrefix() {
		return "com.mivorio.dev614087.app990880.Audio548624.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Updates the in-memory status and persists it, so the static readers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read straight after this call already
				// sees the new value.
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every error broadcast carries the current status name; the filename and playlist id are
	 * added only when they are present.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An in-progress save is left to finish, but a pending or running load is cancelled, and so is
	 * any expansion, before the service goes away.
	 */
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = CancelMode.CANCEL;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException while
	 * writing, ends in ERROR_SAVING plus an error broadcast; success ends in SAVED plus a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(Audio548624_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);

					return;

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		sendError(filename, null);
	}

	/**
	 * Each queued intent is handled to completion before the next one starts, so load, expand and
	 * save never overlap each other, though a cancel arriving through onStartCommand can.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation, so status queries report it even while
				// the filename is being checked.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the one-day limit, while intents from
				// createLoadIntent explicitly pass 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes priority: if it was requested, the outcome is reported as
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						sendError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent
									.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared one that later expand and
							// save requests work on.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();

						// Receivers can read the failure reason from the status extra, such as
						// STALE or NOT_FOUND.
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a previously loaded playlist; without one it goes straight to
				// ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				int filesResId = -1;
				int titlesResId = -1;
				int descriptionsResId = -1;
				int trackTypesResId = -1;
				boolean save = false;
				String filename;

				if (playlist != null) {
					playlistId = playlist.id;
					// Resource ids that are missing from the intent default to 0 and are passed as
					// they are to getStringArray.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only when the flag is set and the filename is not the
					// empty string; savePlaylist still rejects a null filename.
					save = (!"".equals(filename) && (intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					// A cancel received before expansion starts ends the request at once, with no
					// expander created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new PlaylistExpander(playlist.id,
									playlist.title);

							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// The expanded playlist keeps the folder key, source, shuffle mode
								// and repeat mode of the one being expanded.
								expander.key = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								playlist = expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// This is checked after expansion because a cancel from onStartCommand can
					// arrive while expand is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later save
							// request writes the expanded version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded here as well as inside savePlaylist so it is visible before
				// the filename is read.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = loadedPlaylist;

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * that is already running; the cancel intent is still passed on to the queue, where it does
	 * nothing.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.cancelMode = CancelMode.CANCEL;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf lets the service end once the queue has drained, and onDestroy then
				// cancels any loader or expander still active.
				stopSelf();

			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
