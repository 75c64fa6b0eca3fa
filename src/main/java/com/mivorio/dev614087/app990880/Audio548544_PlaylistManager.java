/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Callers start it with an action intent, and onHandleIntent
 * handles LOAD, EXPAND and SAVE one at a time in arrival order. CANCEL is handled in
 * onStartCommand on the main thread instead, so it can reach a loader or expander that is already
 * running. Each step records a PlaylistStatus in an instance field and in private
 * SharedPreferences, so the static helpers can report progress from any context. The static
 * currentPlaylist is set by LOAD, read and replaced by EXPAND, and written out by SAVE, so EXPAND
 * and SAVE need an earlier load or setCurrentPlaylist.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548544_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent handles these actions, except CANCEL, which takes effect in onStartCommand.
	 */
	static final String ACTION_LOAD    = "com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE    = "com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND  = "com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL  = "com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them, each with CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PREFIX             = "com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.";
	static final String BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Extra keys use a different prefix from the action and broadcast names, so senders and
	 * receivers must use these constants rather than rebuild the strings.
	 */
	static final String EXTRA_PREFIX                 = "com.mivorio.dev614087.app990880.PlaylistManager.extra.";
	static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME               = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS                 = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Static, so it outlives any one service instance while the process lives and is shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running task.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent; the worker thread checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an Intent to start this service to load the playlist from a file.
	 * @param context  current context
	 * @param fileName file path
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548544_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
		// used when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the playlist from a file at the given path.
	 * @param fileName          path to the file
	 * @param maxAgeMilliSecs   maximum number of millisecs before playlist is regarded as stale
	 * @return  the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in the field so a CANCEL or onDestroy can set its cancelMode while load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// return null if the loading was cancelled or aborted
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				// Age is how far the file's timestamp lies before the start of this load. With a
				// max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the playlist is
				// STALE and null is returned. A negative age, meaning a timestamp in the future,
				// is also treated as stale.
				long ageMilliSecs = startTime - loader.timestamp;
				if (maxAgeMilliSecs > 0) {
					if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				playlist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sets currentPlaylist and sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// Neither catch returns early, so playlist stays null and the status tells the
				// caller why.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * @return  current status -- from preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Determines whether the current playlist is being expanded.
	 * @return  determination whether playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the current playlist is being loaded or expanded.
	 * @return  determination whether playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the current playlist is being saved or expanded.
	 * @return  determination whether playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio548544_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Audio548544_PlaylistManager");
	}
	
	public static String getKeyPrefix() {
		return "com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are kept in step so in-process broadcasts and getStatus
		// callers agree.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, value.name());
				// commit writes synchronously, so a getStatus call in another context sees the new
				// status once this returns.
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; a load in progress is stopped
		// by setting its cancelMode.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);  // default: 24 hours
			
			// if no file specified, bail
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// load the playlist from the file
			Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
			
			// if cancelled, bail
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// if the playlist is null, then an error occurred
			if (playlist == null) {
				Intent notice = new Intent();
				notice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notice.addCategory(Intent.CATEGORY_DEFAULT);
				notice.putExtra(EXTRA_STATUS, status.name());
				notice.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(notice);
				return;
			}
			
			// if the playlist loaded, then broadcast its ID
			if (playlist != null) {
				Intent notice = new Intent();
				notice.setAction(BROADCAST_PLAYLIST_LOADED);
				notice.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast so receivers calling
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				notice.putExtra(EXTRA_FILENAME, fileName);
				notice.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(notice);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currPlaylist = currentPlaylist;
			
			if (currPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist newPlaylist = null;
			// The id is captured first so every error broadcast below can report it.
			String playlistId = currPlaylist.id;
			// Each resource ID must name a string array; getStringArray throws
			// Resources.NotFoundException for an ID that names none, such as the 0 default.
			int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, so with the flag set savePlaylist receives null
			// and broadcasts ERROR_SAVING; an empty name skips saving.
			boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
				
			} else if (currPlaylist != null) {
				// set up the expander
				Resources res = getResources();
				// The do-while(false) lets each break skip ahead with newPlaylist still null,
				// which ends in ERROR_EXPANDING.
				do {
					if (res == null) break;
					expander = new PlaylistExpander(currPlaylist.id, currPlaylist.title);
					if (expander == null) break;
					
					String[] files = res.getStringArray(fileResId);
					String[] titles = res.getStringArray(titleResId);
					String[] descriptions = res.getStringArray(descrResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					
					// Folder, source, shuffle and repeat settings are copied so the expanded
					// playlist keeps them.
					expander.key = currPlaylist.folder;
					expander.source = currPlaylist.source;
					expander.shuffleMode = currPlaylist.shuffleMode;
					expander.repeatMode = currPlaylist.repeatMode;
					
					// expand the playlist
					newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					
				} while (false);
			}
			
			// Cancellation is tested before the result, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				
				// if the playlist expanded, then broadcast its ID
				if (newPlaylist != null) {
					Intent notice = new Intent();
					notice.setAction(BROADCAST_PLAYLIST_EXPANDED);
					notice.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loading, currentPlaylist is replaced before receivers hear of the
					// new id.
					currentPlaylist = newPlaylist;
					notice.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(notice);
				}
				
				// save the playlist if requested
				if (saveAfterExpanding) {
					// Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, fileName);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or missing file name ends in an ERROR_SAVING broadcast.
			savePlaylist(playlist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a CANCEL now targets this save, while onDestroy skips
		// it because status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read when sending, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy, so the flag and
				// the cancel calls reach the task already running.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
