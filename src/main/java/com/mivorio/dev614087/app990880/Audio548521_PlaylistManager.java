/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and handles a
 * cancel request. Each step records a PlaylistStatus in memory and in a private SharedPreferences
 * file through setStatus. Other components read that status with readStatus and the isX helpers,
 * and receive results as local broadcasts. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, and expand and save both read it. A cancel intent is
 * handled on the main thread in onStartCommand, which sets flags that onHandleIntent checks after
 * the work returns.
 */
package com.mivorio.dev614087.app990880;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous operation on specified parts.
 * It can be started using {@link #createLoadIntent(Context, String)}
 */
public class Audio548521_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast string built below; getActionPrefix returns it.
	 */
	private static String actionPrefix = "com.mivorio.dev614087.app990880.Audio548521.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries the filename and the loaded playlist's id.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the filename that was written.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries only the expanded playlist's id.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the current status name, plus the filename and playlist id when they are non-null.
	 */
	private static final String BROADCAST_ACTION_ERROR = actionPrefix + "broadcast.ERROR";

	// Common extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME";
	/**
	 * Holds PlaylistStatus.name() in the not-loaded and error broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID";

	// ACTION_LOAD extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//ACTION_EXPAND exras
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource ids for the string arrays passed to the expander; each read defaults to 0 when
	 * absent.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Name of the preferences file that holds the status
	private static final String STATUS_PREF = "com.mivorio.dev614087.app990880.Audio548521.PlaylistManager";

	// Objects kept so that running operations can be cancelled
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;


	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by ACTION_CANCEL and never cleared. For the rest of this instance's life, queued
	 * load and expand intents are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, read when error and not-loaded broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and can be shared through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio548521_PlaylistManager() {
		super("Audio548521_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548521_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// This method is responsible for loading playlist in it's entirety
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the loader is cancelled or fails, when the file is stale, or on an IO
		// error. The cancelled and failed paths leave the status the caller set.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			// Get the time
			long currentTimeMillisecs = System.currentTimeMillis();
			// The time is taken before load so that the age is measured from the moment the
			// request started.
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

			// Is the header content we have loaded too old?
			long timePassed = currentTimeMillisecs - playlistLoader.timestamp;
			// Example: a max age of 3,600,000 and a timestamp 5,000,000 ms old gives STALE. A
			// negative timePassed, meaning a timestamp in the future, is also treated as stale.
			if (maxAgeMillisecs > 0 && (timePassed < 0 || timePassed > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			// This catch must come before IOException, because FileNotFoundException is a subclass
			// of it; a missing file gets its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Helper method for Activity etc to read status out of Preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Defaults to UNKNOWN when the key has never been written. valueOf accepts only enum
		// constant names, which is what saveStatusPref stores.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	// Allow any component to set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistLoader, but onDestroy does not cancel a loader while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				// Write the playlist to the file
				playlistLoader.save(this, filename);

				// Broadcast message
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we make it here the save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING, because broadcastError reads the status field.
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together, so in-process broadcasts and
	 * out-of-process readers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor == null) return;
			preferencesEditor.putString(key, status.name());
			// commit writes synchronously, so readStatus sees the new value once setStatus
			// returns.
			preferencesEditor.commit();
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so every caller sets the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio548521_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted preference rather than the field, so they work from
	 * components without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish; otherwise a running or pending loader is
		// marked CANCEL.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
			  (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}

		// Handle expander
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename;
				long maxAgeMillisecs;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is missing;
				// createLoadIntent always supplies 0.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation can come from the service flag, the loader or the expander; any of
				// them sends the CANCELLED_LOADING error instead of a result.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {

					// Playlist is fully assembled
					if (playlist != null) {

						// Sending broadcast
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;

						// Playlist not loaded
					} else {

						// Sending broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
					// Playlist load has been aborted
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static is copied to a local so that a concurrent setCurrentPlaylist does not
				// change the playlist partway through expanding.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = originalPlaylist.id;

				// Each id must name a string array resource for getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveExpandedPlaylist =  !"".equals(filename)
				  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// Handle external aborts
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null && originalPlaylist != null) {
						playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist inherits the original's folder, source,
							// shuffle mode and repeat mode.
							playlistExpander.key = originalPlaylist.folder;
							playlistExpander.source = originalPlaylist.source;
							playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
							playlistExpander.repeatMode = originalPlaylist.repeatMode;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Handle cancel event
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				// Playlist is loaded or error
				if (expandedPlaylist != null) {
					// EXPANDED is persisted before AudioService and receivers are notified.
					setStatus(PlaylistStatus.EXPANDED);

					// Sync with player
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Broadcast loaded event
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the original as the current one.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Save immediately if requested
					if (saveExpandedPlaylist) {
						// savePlaylist sends its own saved or error broadcast after the expanded
						// broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}

				// Error
					else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a busy worker
		// at once. The intent is still queued by super and ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels any loader or expander still
			// running or pending.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
