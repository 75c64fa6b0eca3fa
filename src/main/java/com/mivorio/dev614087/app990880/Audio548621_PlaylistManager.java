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
 * IntentService runs one intent at a time on a worker thread, but ACTION_CANCEL is also seen in
 * onStartCommand on the main thread, so the state fields below are volatile.
 */
public class Audio548621_PlaylistManager extends IntentService {
    public static final String ACTION_BASE =
            "com.mivorio.dev614087.app990880.Audio548621.PlaylistManager.";

    /**
     * An intent action inviting this service to (asynchronously) load a playlist. The
     * filename of the playlist is passed in the FILENAME extra.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    /**
     * An intent action inviting this service to (asynchronously) expand the current playlist.
     * The resource ids of the arrays to expand it with are passed in the FILES_RES_ID,
     * TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID extras. This expansion can be
     * followed by a save, if the SAVE_AFTER_EXPANDING extra is set, to the file named in the
     * FILENAME extra.
     */
    public static final String ACTION_EXPAND =
            ACTION_BASE + "action.EXPAND";

    /**
     * An intent action inviting this service to save the current playlist to a file. The
     * filename must be supplied in the FILENAME extra.
     */
    public static final String ACTION_SAVE =
            ACTION_BASE + "action.SAVE";


    /**
     * Returned to the sender via LocalBroadcastManager when a playlist has been
     * saved to a file. The filename is sent in the FILENAME extra.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /**
     * An intent action inviting this service to cancel loading or expanding of the current playlist
     */
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * An 'extra' key for specifying the filename of a playlist associated with this action.
     */
    public static final String FILENAME =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME";

    /**
     * An optional 'extra' key providing the id of the relevant playlist
     */
    public static final String PLAYLIST_ID =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An optional 'extra' key for specifying the maximum age of a playlist in
     * milliseconds. If the stored playlist is older than this, it is not loaded.
     */
    public static final String MAX_AGE =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An 'extra' key for specifying the resource id pointing to an array of filenames
     * of items to be added to a playlist being expanded
     */
    public static final String FILES_RES_ID =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An 'extra' key for specifying the resource id pointing to an array of titles
     * of items to be added to a playlist being expanded
     */
    public static final String TITLES_RES_ID =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An 'extra' key for specifying the resource id pointing to an array of descriptions
     * of items to be added to a playlist being expanded
     */
    public static final String DESCRIPTIONS_RES_ID =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An 'extra' key for specifying the resource id pointing to an array of types
     * of items to be added to a playlist being expanded
     */
    public static final String TRACK_TYPES_RES_ID =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An 'extra' key for causing the expansion of a playlist to be followed by a save
     * to the file named in the FILENAME extra
     */
    public static final String SAVE_AFTER_EXPANDING =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returned to the sender via LocalBroadcastManager when a playlist has been
     * loaded successfully. The filename and id of the playlist will be sent as
     * well.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_LOADED";

    /**
     * Returned to the sender via LocalBroadcastManager when a playlist has not been
     * loaded. The status and the filename will be sent as well.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Returned to the sender via LocalBroadcastManager when a playlist has been
     * expanded successfully. The id of the playlist will also be sent.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Returned to the sender via LocalBroadcastManager when loading, expanding or
     * saving a playlist fails or is cancelled
     */
    public static final String ACTION_ERROR =
            ACTION_BASE + "broadcast.ERROR";

    /**
     * An 'extra' key, for failure-results, providing the status of
     * the playlist manager.
     */
    public static final String STATUS =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS";

    /**
     * Kept in memory for the broadcasts and also persisted through setStatus, so the static query
     * methods can read it from another component.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static so the loaded or expanded playlist outlives this service instance, which stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Create and return a new Intent for loading a Playlist asynchronously
     * @param context
     *            the context of the caller
     * @param filename
     *            the filename of the stored data
     * @return The intent
     */
    static Intent getActionLoadIntent(Context context, String filename) {
        // A MAX_AGE of 0 means loadPlaylist applies no age limit, so this intent loads a stored
        // playlist however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548621_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE, (long)(0));
        return intent;
    }

    /**
     * Load the playlist synchronously from the given file
     * @param filename the file to load the playlist from
     * @param maxAgeMS the maximum age of the stored playlist, or 0 or less for no limit
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        // Load the Playlist synchronously
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so a slow open does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age, where the stored timestamp is later than now, counts as
                    // stale unless there is no limit; for example with a one-hour limit, an age of
                    // 3,600,000 ms loads and 3,600,001 ms does not.
                    if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified before the LOADED broadcast that
                        // onHandleIntent sends.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is recorded as its own status, separate from read errors, so the
                // NOT_LOADED broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return the status of the playlist manager, as stored in the shared preferences
     * @param context the context to read the preferences from
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String preferences_name = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
        SharedPreferences settings = context.getSharedPreferences(preferences_name, Context.MODE_PRIVATE);
        if (settings != null) {
            // Without a stored value the status stays UNKNOWN; a stored string that names no
            // PlaylistStatus constant makes valueOf throw.
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes to memory and to preferences, so both readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at the time of the call, so setStatus must be called before
        // this method.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        String preferences_name = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
        SharedPreferences settings = getSharedPreferences(preferences_name, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static status query from another component
                // sees the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isBusy = false;
        PlaylistStatus status = getStatus(context);
        isBusy = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return isBusy;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isBusy = false;
        PlaylistStatus status = getStatus(context);
        isBusy = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return isBusy;
    }

    public Audio548621_PlaylistManager() {
        super("Audio548621_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled here, so a playlist being written is not cut short
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null &&
               (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist synchronously
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // With no MAX_AGE extra the limit is one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
                long maxAgeMS = intent.getLongExtra(MAX_AGE, 60 * 60 * 24 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Checks the cancel flag and both workers, since a cancel may arrive through
                    // onStartCommand while loading is in progress.
                    if (cancelled ||
                            ((loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Send an error broadcast
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast the result with an intent
                                Intent newIntent = new Intent();
                                newIntent.setAction(ACTION_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only on success, so a failed or
                                // cancelled load leaves the previous one in place.
                                currentPlaylist = playlist;
                                newIntent.putExtra(FILENAME, filename);
                                newIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // The playlist is not ok, so send a broadcast announcing that
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(STATUS, status.name());
                            newIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Send an error broadcast
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot is taken so a concurrent setCurrentPlaylist cannot change the source
                // partway through expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String id = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String savedFilename = intent.getStringExtra(FILENAME);
                    // A missing FILENAME gives null, which passes this check, so savePlaylist
                    // handles null itself and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savedFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        // Build the expanded playlist from the resource arrays
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // The four arrays come from resources named by the extras; with no
                                // extra the id is 0, which getStringArray rejects by throwing.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.key = sourcePlaylist.folder;
                                expander.source = sourcePlaylist.source;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Also catches a cancel that arrived during addItems or build, after the
                    // earlier check of the cancel flag.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Send a broadcast and return
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                // Broadcast the result with an intent
                                Intent newIntent = new Intent();
                                newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                newIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                            // Saving happens only after the EXPANDED broadcast, so receivers learn
                            // of the new playlist even if the save then fails.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, savedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // The playlist is not ok, so send a broadcast announcing that
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send a broadcast announcing an error and return
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist synchronously to the specified filename
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // A null current playlist or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread while onHandleIntent may be running, which is why the
                // flag is volatile; stopSelf then lets onDestroy cancel any remaining work.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so after a save onDestroy and cancel act on the
            // saving loader, not on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that a playlist was saved
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Any failure, whether invalid input or an IOException, ends in ERROR_SAVING and an error
        // broadcast, so callers always get an answer.
        if (!success) {
            // Set the error that the playlist wasn't saved
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
