/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome to in-process listeners through local
 * broadcasts. onHandleIntent dispatches on the action string: loading goes through loadPlaylist,
 * expansion builds a PlaylistExpander from the current loaded playlist plus string-array
 * resources, and saving goes through savePlaylist. Results are kept in the static loadedPlaylist,
 * which other code reaches through the static getter and setter. Each step's status is held in a
 * volatile field and also committed to a private SharedPreferences file, so the static status
 * checks can read it from any context. Cancel intents are caught in onStartCommand, which sets
 * flags the handler checks after loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio548510_PlaylistManager extends IntentService  {


    /**
     * Replaced by each load or save; onDestroy and onStartCommand read it on the main thread to
     * request cancellation while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created per expand request and cancelled from the main thread the same way as loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they run.
     */
    private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so once true it stays true
     * for this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the result outlives the service instance; only a successful load or expand
     * replaces it, and a failed load leaves the previous playlist in place.
     */
    private static Playlist loadedPlaylist;


    public Audio548510_PlaylistManager() {
        super("Audio548510_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.";
    }

    /**
     * Request actions are built from three parts, e.g. ACTION_LOAD becomes the package prefix,
     * then "Audio548510.", then "PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app990880.";
    private static final String NODE_PREFIX = "Audio548510.";
    private static final String ACTION_SUFFIX = "PlaylistManager.action.";

    /**
     * Outgoing broadcasts share this prefix and all carry CATEGORY_DEFAULT, so receivers filter on
     * these action names.
     */
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + NODE_PREFIX + ACTION_SUFFIX + "LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + NODE_PREFIX + ACTION_SUFFIX + "EXPAND";
    private static final String ACTION_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + NODE_PREFIX + ACTION_SUFFIX + "SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + NODE_PREFIX + ACTION_SUFFIX + "CANCEL";

    /**
     * Name of the private SharedPreferences file that stores the status under STATUS_KEY.
     */
    private static final String PREFS_FILENAME =
            ACTION_PREFIX + NODE_PREFIX + "PlaylistManager";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev614087.app990880.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Maximum data age in milliseconds; loadPlaylist applies the staleness check only when this is
     * above zero.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String STATUS_KEY = "STATUS";



    /**
     * Always passes a max age of 0L, which turns off the staleness check in loadPlaylist; without
     * this extra onHandleIntent would fall back to 86400000 ms, one day.
     */
    static Intent buildLoadIntent(Context context, String loadFilename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio548510_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works when no service
     * instance exists; never-written status reads as UNKNOWN.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a PlaylistStatus
     * constant name; saveStatus stores name(), which always round-trips.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus made after it returns
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preferences in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered in the same
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);


    }

    /**
     * A running save is left alone because status is SAVING, so only a load is asked to stop
     * through cancelMode, while an expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        //
        // If there is a loading or expanding operation active
        // then attempt to stop it
        //
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.cancelMode =
                    Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the worker thread; each action sets a working status first, then a final status,
     * then broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so an empty or missing name moves the status
                // from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load returns, so a playlist that did load is discarded here
                // and loadedPlaylist keeps its old value, even though loadPlaylist already passed
                // it to AudioService.onPlaylistLoaded.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    //
                    // Broadcast playlist
                    //
                    if (playlist != null) {
                        if (playlist != null) {
                            //
                            // If successful then set playlist as new Loaded Playlist
                            //
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        //
                        // If unsuccessful then: 1) loadedPlaylist may be null or
                        //                          possibly still the OLD playlist,
                        //                       2) status will be the failure status
                        //                       3) Filename used will be included
                        //
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Set before checking loadedPlaylist so listeners see EXPANDING replaced by
                // ERROR_EXPANDING when nothing is loaded.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;

                // If no playlist is loaded
                if (loadedPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    // Captured before expansion so error broadcasts name the playlist that was
                    // being expanded.
                    playlistId = loadedPlaylist.id;
                    // Callers must supply all four array resource ids; a missing extra reads as 0,
                    // which is not a valid resource id for getStringArray.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING; an empty name disables the
                    // save entirely.
                    boolean autoSave = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Seeded with the loaded playlist's id and title, then given its
                            // folder, source, shuffle and repeat settings so the expanded playlist
                            // keeps them.
                            expander = new
                                    Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.key = loadedPlaylist.folder;
                                expander.source = loadedPlaylist.source;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;

                                playlist = expander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation by the expander wins over any playlist it returned.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast goes out and before
                        // loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        //
                        // If successful then set playlist as new Loaded Playlist
                        //
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        //
                        // If requested, save playlist after expanding it
                        //
                        if (autoSave) {
                            // With autoSave the status runs EXPANDED, SAVING, then SAVED or
                            // ERROR_SAVING, and listeners get both the expanded and the saved
                            // broadcast.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again on its normal path, or ERROR_SAVING when nothing
                // is loaded or no filename was given.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));


            } else if (ACTION_CANCEL.equals(action)) {
                //
                // Cancellations are handled in onStartCommand.
                //

            }
        }
    }

    /**
     * Carries only the filename; listeners read the saved playlist through getLoadedPlaylist.
     */
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The loader built here replaces the field, and because status is SAVING, onDestroy will not
     * set its cancelMode. An IOException falls through to ERROR_SAVING; only a clean save returns
     * early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
        if ((playlist == null) || (savePlaylistFilename == null) ||
                "".equals(savePlaylistFilename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFilename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            loader = new
                    Playlist.PlaylistLoader(
                    playlist);
            if (loader != null) {
                try {
                    loader.save(this, savePlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(savePlaylistFilename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFilename, null);
        }
    }

    /**
     * Returns null on every path except a fresh, uncancelled, successful load, and sets the
     * matching status. The clock is read before loading, so age is measured from the request: with
     * maxAge 86400000 and a timestamp 90000000 ms earlier, dataAge exceeds maxAge and the result
     * is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new
                Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dataAge = currentTime - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale;
                    // maxAge of 0 or less accepts data of any age.
                    if ((maxAge > 0) && ((dataAge < 0) || (dataAge > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Sends the current status field, so callers set the failure status first; filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * loader or expander already busy on the worker thread. The super call still queues the
     * intent, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.cancelMode =
                        Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
