/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each outcome goes out as
 * a local broadcast and is also stored as a status in shared preferences, which other components
 * read through the static helpers. LOAD reads a named file through a loader and rejects it as
 * stale when it is older than a maximum age. EXPAND rebuilds the current playlist from four
 * string-array resources and can save it afterwards. SAVE writes the static current playlist to a
 * file. CANCEL is caught in onStartCommand on the main thread, which sets a flag and cancels the
 * active loader or expander.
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

public class Audio548506_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile;
	 * nothing in this class resets it.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Intents that lack the extra
	 * get the one-day default of 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.LOAD", null,
				context, Audio548506_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Mirrors the value last saved by setStatus; it is volatile because onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and can be read by getCurrentPlaylist. It
	 * is replaced by broadcastLoaded, by a successful EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio548506_PlaylistManager() {
		super("Audio548506_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Ends with a dot; the shared-preferences file name is this prefix with that dot removed.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.";
	}

	/**
	 * Reads the same preferences file that saveStatus writes, and returns UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading here and also as saving in isSaving.
		if (!(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
			return false;
		}

		return true;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		if (!(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)) {
			return false;
		}

		return true;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is kept in a field so that onDestroy and onStartCommand can cancel it from
		// the main thread.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				// If the loader was cancelled or failed, this returns null and the status stays
				// LOADING.
				if (!(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
					long fileAge = startTime - this.playlistLoader.timestamp;
					// A negative age, meaning a timestamp after the start time, also counts as
					// stale. Example: maxAge 1000, start 5000, timestamp 3000 gives an age of
					// 2000, so the result is STALE and null.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; onCreate runs before any onHandleIntent call.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before the work starts, so isLoading reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME");
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, intent.getLongExtra(
							"com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000));
					Intent broadcastIntent;
					// Checked after loading finishes, so a cancel overrides a playlist that was
					// already produced and passed to AudioService.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
							|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, fileName);
					} else {
						// The status sent here tells why there is no playlist: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the static current playlist; if it is null, the outer
				// else sends an error with no file name or id.
				Playlist toExpand = Audio548506_PlaylistManager.currentPlaylist;
				if (toExpand != null) {
					String playlistId = toExpand.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String fileName = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME");
					// True only when SAVE_AFTER_EXPANDING is set and the name is not empty. A null
					// name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSave = ("".equals(fileName)
							|| !intent.getBooleanExtra(
									"com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false
							: true;
					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion started ends the handling here,
					// before any resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (this.playlistExpander != null) {
								this.playlistExpander.key = toExpand.folder;
								this.playlistExpander.source = toExpand.source;
								this.playlistExpander.shuffleMode = toExpand.shuffleMode;
								this.playlistExpander.repeatMode = toExpand.repeatMode;
								expandedPlaylist = this.playlistExpander
										.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
												res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId))
										.build();
							}
						}
					}
					// A cancel during expansion wins even if a playlist was built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// The current playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the expanded one.
						Audio548506_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever the static current playlist holds; a null playlist or file name
				// ends as ERROR_SAVING.
				savePlaylist(Audio548506_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME"));
			} else {
				// cancelling is handled in onStartCommand
				"com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING and the loader is pending or
		// running, so a save in progress is left to finish.
		if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null
				|| !(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
			this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker that
		// is busy. The intent is still passed to super and later dequeued, but onHandleIntent does
		// nothing with it.
		if (intent != null && "com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory("android.intent.category.DEFAULT");
			// The current playlist is replaced before broadcasting; a null playlist sends nothing.
			Audio548506_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME",
					fileName);
			intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Receivers read the failure reason from the status name. The file name and id are added
		// only when they are non-null.
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is written to preferences right away, so the static queries see it
		// from other components.
		saveStatus("STATUS", this.status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before the following broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code seed the playlist that later EXPAND or SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; while the status is
			// SAVING, onDestroy does not cancel it.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", fileName);
					this.broadcastManager.sendBroadcast(intent);
					// Returning here skips the error path below; a failed guard or an IOException
					// falls through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
}
