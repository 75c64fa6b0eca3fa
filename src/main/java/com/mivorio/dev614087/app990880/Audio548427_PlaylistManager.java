/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome with a local broadcast. A load puts the playlist in the static
 * currentPlaylist, which later expand and save requests read, and a successful expand replaces it.
 * Each step also writes a PlaylistStatus into shared preferences so the static helpers can report
 * progress without a service instance. A cancel request is acted on in onStartCommand on the main
 * thread: it sets a volatile flag and cancels the running loader or expander, and onHandleIntent
 * checks these after loading or expanding.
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

public class Audio548427_PlaylistManager extends IntentService {
    final public static String ACTION_LOAD_PLAYLIST = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.action.LOAD";
    final public static String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.action.EXPAND";
    final public static String ACTION_SAVE_PLAYLIST = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.action.SAVE";
    final public static String ACTION_CANCEL = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.action.CANCEL";

    final public static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final public static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final public static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /* Sent on a problem, with the current STATUS.
     */
    final public static String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.ERROR";
    final public static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    final public static String EXTRA_FILENAME = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME";
    final public static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final public static String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final public static String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID";
    final public static String EXTRA_STATUS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS";

    /**
     * 86400000 ms is 24 hours; it applies only when a load intent has no max-age extra.
     */
    final private static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load or save and read from the main thread by onStartCommand and onDestroy
     * to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;


    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared, so once it is set, later load and expand
     * requests on this instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio548427_PlaylistManager() {
        super("Audio548427_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
     * way is used however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent theIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio548427_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, fileName);
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return theIntent;
    }

    /*
        Loads the specified playlist file. Returns the playlist if loading is
         successful and the file is not older than maxAgeMillis. Otherwise
         returns null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // If the loader reports cancelled or failed without throwing, null is returned and the
        // status is left as the caller set it, which is LOADING.
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured against when the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    if (maxAgeMillis > 0) {
                        // For example, with maxAgeMillis 86400000 and a file timestamp 90000000 ms
                        // before now, diff exceeds the limit and the result is STALE and null.
                        long diff = now - loader.timestamp;
                        // It's possible the system time changed and so the diff is
                        // negative: use this check to protect against this for
                        // unstable time source scenario.
                        if (diff < 0 || diff > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    // Only on this path is AudioService told about the new playlist; the caller
                    // stores it as currentPlaylist and broadcasts it.
                    playlist = loader.createPlaylist(this);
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

    /**
     * Reads the same preferences file that persistStatus writes and returns UNKNOWN when no status
     * has been saved yet; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", result.name());
                result = PlaylistStatus.valueOf(name);
            }
        }


        return result;
    }

    /**
     * Matches the preferences file name used for the status, followed by a dot.
     */
    public static String getPrefix()  {
        return "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.";
    }


    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when the write throws
     * IOException, it ends at ERROR_SAVING with an error broadcast. Success returns early after
     * the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        if (playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave)) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filenameToSave);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }

    /**
     * Keeps the field and the stored copy together, so readStatus sees the same value that
     * broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filenameToSave) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filenameToSave);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String statusName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; file name and
     * playlist id are added only when known.
     */
    private void broadcastError(final String theFilename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (theFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, theFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers read the stored status, so they work from any ContextWrapper without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below has a manager to
        // send through.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write can finish; the expander is
        // cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Playlist expanded;
        if (intent != null) {


            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the file name is checked, so a missing name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long ageAllowedMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (theFilename == null || "".equals(theFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(theFilename, null);
                    return;
                }
                playlist = loadPlaylist(theFilename, ageAllowedMillis);
                // A cancel can arrive through the flag, the loader or an expander left from an
                // earlier expand request; any of them turns the result into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled() ||
                        (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(theFilename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so a receiver calling
                        // getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, theFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);

                    }
                } else {
                    // The status extra tells why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed or was cancelled without
                    // throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, theFilename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //
                // Playlist expansion and saving stuff
                //
                playlist = currentPlaylist;
                expanded = null;

                boolean saveToLocalStorage;

                if (playlist != null) {
                    String id = playlist.id;

                    // All four ids must name string arrays in the app resources; an absent extra
                    // gives 0, which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String theFilename = intent.getStringExtra(EXTRA_FILENAME);


                    // A null file name passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveToLocalStorage = !"".equals(theFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {



                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The folder, source and play modes are copied to the expander
                                    // so the expanded playlist keeps the settings of the loaded
                                    // one.
                                    expander.key = playlist.folder;
                                    expander.source = playlist.source;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;

                                    // Runs on the worker thread; a cancel from the main thread
                                    // during this call is caught by the isCancelled check below.
                                    expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();

                                }
                            }
                        }
                    }
                    // The expansion was cancelled while running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }






                    // The order is: store EXPANDED, notify AudioService, replace currentPlaylist,
                    // broadcast, then save if asked; the save then changes the status to SAVING
                    // and SAVED or ERROR_SAVING and sends its own broadcast.
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveToLocalStorage) {
                            savePlaylist(expanded, theFilename);

                        }
                    } else {
                        // Reached when the resources are null or build returns null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        //report an error
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first makes
                // isSavingOrExpanding true before the file name is read.
                setStatus(PlaylistStatus.SAVING);
                final String theFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, theFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * request is still running on the worker thread; the cancel intent is still passed to super
     * and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;
                if (loader != null) {
                    // The same cancel mode that onDestroy sets on a pending or running loader.
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy and its own cancellation of any
                // running loader or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
