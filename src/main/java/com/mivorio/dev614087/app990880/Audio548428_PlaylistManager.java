/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query methods can read progress from any
 * Context without holding the service. A loaded or expanded playlist is kept in a static field
 * that expand and save requests read, so a load, an expand or setCurrentPlaylist must fill it
 * first. Cancel requests are caught in onStartCommand on the main thread, where they flag the
 * in-flight loader and expander before the intent is queued.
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

public class Audio548428_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTION_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILE_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLE_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RES_ID = "com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
    private static final String PREF_TAG = "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager";
    /**
     * Shared by every instance and by the static accessors; written by a successful load or expand
     * and by setCurrentPlaylist. While it is null, expand reports ERROR_EXPANDING and save reports
     * ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each expand request; onDestroy and onStartCommand reach the
     * in-flight one through this field to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced at the start of each load or save, so it always refers to the most recent of the
     * two.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last persisted by setStatus; sendErrorBroadcast copies its name into the
     * error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio548428_PlaylistManager() {
        super("Audio548428_PlaylistManager");
    }

    /**
     * Builds an explicit load request for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent that omits the extra gets the one-day default from
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548428_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the playlist file through a fresh loader and returns the built Playlist, or null when
     * the file is missing, unreadable or stale, or the loader was cancelled or failed. In those
     * last two cases no status is set here, so it stays LOADING. On success AudioService is told
     * before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age is measured from the moment before the read started. Example:
                    // maxAgeMillisecs 86400000 and a timestamp 90000000 ms before startTime gives
                    // age 90000000, above the limit, so the status becomes STALE and null is
                    // returned; a timestamp after startTime makes age negative, also STALE.
                    long age = startTime - this.loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when none has been stored yet; stored
     * values come from PlaylistStatus.name(), so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by the ACTION_ and BROADCAST_ constants, letting callers match this service's
     * actions and broadcasts; the EXTRA_ keys use a shorter prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app990880.Audio548428.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a loader built around it. A null playlist or a null or
     * empty filename sets ERROR_SAVING and sends an error broadcast that may carry no filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the preference in step; every status change in this class goes through
     * here, so getStatus from another Context sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory("android.intent.category.DEFAULT");
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(messageIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so status reads made after this returns, including
                // the static checks, see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, so receivers tell failures apart by
     * EXTRA_STATUS; filename and playlist id are attached only when non-null. Callers set the
     * status first, or the broadcast would carry the previous one.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory("android.intent.category.DEFAULT");
        messageIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(messageIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, so they reflect the last recorded step even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus cur = getStatus(context);
        if (cur == PlaylistStatus.LOADING || cur == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus cur = getStatus(context);
        if (cur == PlaylistStatus.SAVING || cur == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when it is still running or pending and the status is not
        // SAVING, so a save under way is not cut off when the service is destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        // An expander still running or pending is cancelled whatever the status.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued request on the worker thread. LOAD ends in PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or an error broadcast; EXPAND builds a new playlist from four
     * string-array resources and may save it; SAVE writes the current playlist; CANCEL does
     * nothing here because onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the intent carries no max age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel, whether from the flag or the loader's or expander's own state,
                    // overrides the load result and is reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (newPlaylist == null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory("android.intent.category.DEFAULT");
                        messageIntent.putExtra(EXTRA_STATUS, this.status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(messageIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the shared current playlist that later
                            // EXPAND and SAVE requests use.
                            currentPlaylist = newPlaylist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcaster.sendBroadcast(messageIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local so the rest of the expansion works on one playlist even
                // if the static field changes.
                Playlist loadedPlaylist = currentPlaylist;
                boolean savePlaylist = false;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes this check, so the save flag
                    // is still read and savePlaylist then reports ERROR_SAVING; only an empty
                    // string turns saving off.
                    if (!"".equals(saveFilename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked once before expansion starts; a cancel arriving during expansion is
                    // seen through the expander instead.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                // Carry the playlist-wide values over to the expanded tracks
                                this.expander.key = loadedPlaylist.folder;
                                this.expander.source = loadedPlaylist.source;
                                this.expander.shuffleMode = loadedPlaylist.shuffleMode;
                                this.expander.repeatMode = loadedPlaylist.repeatMode;
                                // The four resource arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = this.expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A null expander means expansion never ran, for example when getResources
                    // returned null, and since expandedPlaylist is then null this ends in
                    // ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent messageIntent = new Intent();
                                messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                messageIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(messageIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand, so neither a filename nor a playlist
                    // id is attached.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again after its argument checks; a null current
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or
     * expansion that onHandleIntent is still running. The cancel intent is still passed to super
     * and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop; onDestroy then applies its own cancel checks to the
                // loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
