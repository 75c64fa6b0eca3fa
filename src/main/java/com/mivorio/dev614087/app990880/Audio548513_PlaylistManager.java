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
 * An {@link IntentService} subclass for loading, expanding and saving playlists. Results are reported through local broadcasts and the current status is
 * kept in the shared preferences.
 */
public class Audio548513_PlaylistManager extends IntentService {
	/**
	 * Kept in memory for this instance so broadcasts can report it; the copy in shared preferences
	 * is the one other components read through getStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand() on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static so the loaded or expanded playlist outlives the service instance, which stops after
	 * each batch of requests.
	 */
	private static Playlist currentPlaylist;

	public Audio548513_PlaylistManager() {
		super("Audio548513_PlaylistManager");
	}

	/**
	 * Creates an intent that will load a playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.action.LOAD", null,
								   context, Audio548513_PlaylistManager.class);
		// A max age of zero accepts a stored playlist of any age
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", filename);
		// onHandleIntent() falls back to a one-day limit (86400000 ms) only when this extra is
		// absent.
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Nothing to load
					return null;
				}
				// A negative age means the stored timestamp is later than the clock, for example a
				// file written before the clock was set back.
				long age = now - playlistLoader.timestamp;
				// A zero or negative max age skips the check, so any stored playlist is used.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// File is in future or too old to use the stored version
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached after cancellation, a stale file or an exception; the status tells the caller
		// which one.
		return null;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// This is the default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a constant, for example
				// after an enum value is renamed.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
																	  PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist current, String filename) {
		// A null playlist, a null file name and an empty file name all fall through to the error
		// path below.
		if (current != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Construct a loader workspace we can use for the save, with the
			// current contents of the playlist.
			playlistLoader = new Playlist.PlaylistLoader(current);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Invalid input and failed saves arrive here
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The broadcast carries the filename, which may be null; sendErrorBroadcast then leaves
		// that extra out.
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Committed synchronously, so a status read right after this call already sees the new
		// value.
		saveStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String settingName, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(settingName, status.name());
				// commit() blocks until the write finishes, which is acceptable here because
				// callers run on the worker thread.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports whatever status was set just before it was sent, so setStatus must
		// come first.
		broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish so that the file is not left half written.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic. So, if this code takes a long time, it will hold up other requests to this intent service,
	 * but it will not hold up anything else. When all requests have been handled, the intent service stops itself, so you should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before validation so that isLoadingOrExpanding() is true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist current = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a finished load is still
					// discarded if cancel arrived meanwhile.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (current != null) {
						if (current != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist for later expanding and saving
							currentPlaylist = current;
							broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", current.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					final String playlistId = current.id;
					// A missing resource id defaults to 0, which getStringArray rejects with a
					// Resources.NotFoundException.
					final int fileResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// File name to save the expanded playlist under
					final String filename = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME");
					// Don't count on caller having set the logical variable
					// correctly
					final boolean save = !"".equals(filename) &&
										 intent.getBooleanExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded = null;
					if (cancelled) {
						// Told to cancel before playlist expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
						return;
					} else if (current != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titleResId);
								final String[] descriptions = resources.getStringArray(descriptionResId);
								final String[] trackTypesAsStrings = resources.getStringArray(trackTypeResId);

								// Copy playlist data into workspace so we can work
								// with it
								playlistExpander.key = current.folder;
								playlistExpander.source = current.source;
								playlistExpander.shuffleMode = current.shuffleMode;
								playlistExpander.repeatMode = current.repeatMode;

								// Expand the playlist
								expanded = playlistExpander.expand(files,
																   titles,
																   descriptions,
																   trackTypesAsStrings).build();
							}
						}
					}

					// Checked before the result, so a cancel that arrives during expansion wins
					// even if a playlist was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replace the original playlist with the expanded one
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here first marks the request
				// as started even if the input is invalid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.Audio548513.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel regardless of which step we're in
				cancelled = true;
				if (playlistLoader != null) {
					// Abort the loader as soon as possible
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Terminate service in case it's sitting idle, waiting for more requests
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
