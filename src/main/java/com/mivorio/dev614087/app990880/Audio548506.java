/*
 * Shows one playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to a bound AudioService. The list is
 * built straight from resource arrays in onCreate, or, when it is expandable, comes from
 * Audio548506_PlaylistManager; that manager's LOADED and EXPANDED broadcasts replace the list and
 * pass it to the service through syncServicePlaylist. Service state and progress reach the player
 * bar through local broadcasts, registered in onStart and removed in onStop together with the
 * service binding. Row context menus set sounds after a write-settings and storage permission
 * chain, share a line of text, manage cache downloads, and open a track info dialog filled by one
 * of three background metadata tasks.
 */
package com.mivorio.dev614087.app990880;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and its own item click and
 * context menu listener for the PlaylistAdapter. Row taps therefore arrive in onItemClick, and row
 * menus are built in onCreateItemContextMenu.
 */
public class Audio548506 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the recycler. It is null until onCreate builds it or a manager broadcast
     * supplies it. onServiceConnected swaps it for the service's own instance when both are the
     * same playlist, so the activity and the service then share one object and one current index.
     */
    private Playlist playlist;

    /**
     * Static, so a single helper is shared by every instance of this activity; it is only used to
     * answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548506_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Starts at -1. onCreate overwrites it with the application label's resource id, which is 0
     * when the label is a plain string. The share fallbacks pass it to ActivityUtils.getAppName,
     * which returns that resource string or, for 0, the package manager's label.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Carry the requested sound kind (1, 2 or 3) and track index across the permission dialogs and
     * the system settings screen. -1 means no request is pending. The flow resets both to -1 once
     * it ends in a grant, a refusal or a cancel.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Storage permission request codes that double as the sound kind kept in pendingType.
     * requestRingtoneWithPermission and onRequestPermissionsResult map them to the RingtoneManager
     * ringtone, notification and alarm types.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume a
     * pending sound request.
     */
    private static final int PERMISSIONS_REQUEST_SETTINGS = 50;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so repeated shuffle or repeat toggles update one
     * toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Tint for the enabled controls; applyToolbarColor recomputes it from the accent color or the
     * toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * onStart binds only when neither serviceBound nor bindPending is set, and onStop unbinds when
     * either is. bindPending marks a bindService call whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * Taken from the binder in playerConnection. It is null until the service connects and set
     * back to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * Feature switches for the context menu entries and the options-menu share action. All start
     * true, and no code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * All three receivers register through this manager, so they only get broadcasts sent inside
     * this process with LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A primary color of -1 leaves the controls bar background as it is; any other value becomes
     * its background. The accent color, with -1 meaning none given, always goes on to
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * activeColor is the given accent color or, for -1, the primary text color of the toolbar
     * theme; if that theme attribute is absent, activeColor keeps its previous value.
     * inactiveColor is the theme's secondary text color derived from activeColor. Play, pause,
     * prev, next, title and both time labels get activeColor, and the shuffle and repeat
     * indicators start with inactiveColor until their update methods tint them by mode.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeContext(this, resId));
            }
        }
        else {
            activeColor = accentColor;
        }
        // Fallback when the toolbar theme attribute is absent: both colors end up the same.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeContext(this, resId), activeColor);
        }

        /* substitute the provided accent color into the media controls */
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * super is not called, so any superclass handling of this hint is skipped for this activity.
     */
    @Override
    protected void onUserLeaveHint ()
    {

    }

    /**
     * Loads the content ad after the superclass's delayed load; the AdHelper methods in this
     * program are empty, so the call has no visible effect.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row and the playlist state whenever the activity leaves the
     * foreground. restoreListPosition scrolls back to that row when refreshList runs again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the pause blink and cancels any running metadata task with interruption, which also
     * keeps its onPostExecute from running. It then drops the pending item and the service
     * reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is playing. It returns whether any record changed, so
     * onPostExecute can redraw the list. doInBackground reaches everything through the activity
     * field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio548506 activity;

        /**
         * Nothing to clean up: the loops stop on isCancelled, and a cancelled AsyncTask skips
         * onPostExecute.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // wifiOnly comes from isStorageAvailable and online from isDownloadAllowed.
                // wifiOnly gates every on-disk existence check below, so when it is false every
                // persisted or downloaded record is treated as deleted.
                boolean wifiOnly = ConnectivityChecker.isStorageAvailable();
                boolean online = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is the value each
                    // track is matched against instead of the service's current item.
                    boolean usingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = usingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int lCount = activity.playlist.size();
                    for (int i = 0; i < lCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentTrack);
                            // Only uris the cache service already tracks get their records
                            // checked. Untracked tracks go straight to the now-playing update
                            // below.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.persisted) {
                                    // A persisted record keeps its flag only while wifiOnly is
                                    // true and its file exists; otherwise the flag is cleared and
                                    // the pass counts as changed.
                                    if (!(wifiOnly && activity.isCachedFileExisting(cacheItem.fileName))) {// It has been deleted
                                        activity.cacheService.setItemPersisted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It may be a persistent item that has lost the persisted flag.
                                    if (wifiOnly && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemPersisted(uri, true);
                                    } else {// It has been deleted
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued downloads start only while online, and only for
                                // downloadable, non-live tracks. A record still marked PLAYING or
                                // STREAMING for a track that is not this playlist's current one is
                                // set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!usingPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the record alone. This step runs even for uris the cache service
                            // does not track.
                            if (usingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else { // activity.audioService == null
                    // Without a bound audio service only the disk checks run. A persisted record
                    // with its file present is skipped. A vanished persisted file loses its flag,
                    // and a DOWNLOADED record is re-persisted or reset to NONE. Any other record
                    // is left untouched and does not count as a change.
                    int lCount = activity.playlist.size();
                    for (int i = 0; i < lCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.persisted) {
                                    if (wifiOnly && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue; // Skip 'changed'
                                    }
                                    // It has been deleted
                                    activity.cacheService.setItemPersisted(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // It may be a persistent item that has lost the persisted flag.
                                    if (wifiOnly && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setItemPersisted(uri, true);
                                    } else {// It has been deleted
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue; // Skip 'changed'
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Redraws every row, but only when the pass changed something, was not cancelled, and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set by cacheConnection and null until that connects. While it is null, the context actions
     * fall back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheApi;

    /**
     * True only for a non-empty path whose local file, as mapped by the cache service, exists. It
     * returns false without touching the disk when the cache service is unbound or the path is
     * null or empty.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other position
     * starts that row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action code as its group id, which
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The ringtone entry also needs hasPhone. A null playlist or invalid position
     * gives an empty menu, and a null item still gets the sound and share entries under a generic
     * header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu aMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                aMenu.setHeaderTitle(item.title);
                aMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                aMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                aMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                aMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                aMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control-bar buttons by view id. Play and pause only act once the service is
     * bound, and stop likewise.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 without a playlist. The player type extra is fixed at 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service only while it plays this playlist. Otherwise
            // they just move the local current index and redraw the rows, so a later Play starts
            // from the new row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL is treated
            // like SHUFFLE and switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is applied, saved
            // and announced with a toast by setRepeatMode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The item id is the row index and the group id is the action. Groups 1 to 3 set a sound,
     * going through the write-settings screen first when canWriteSettings is false. 4 shares, 6
     * starts the track info flow, and 11 to 19 are cache and playback actions on that row. Handled
     * groups return true; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent;
        // -1 means the item carries no row index, so it cannot belong to the row menus built here.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // The sound entries act only while their switch is on. Without write-settings access
            // the request is parked in pendingType and pendingTrackIndex, then resumed from
            // onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(PERMISSIONS_REQUEST_RINGTONE, index);
                    } else {
                        showPermissionRationaleForSettings(PERMISSIONS_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        showPermissionRationaleForSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(PERMISSIONS_REQUEST_ALARM_SOUND, index);
                    } else {
                        showPermissionRationaleForSettings(PERMISSIONS_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String subject = buildTrackText(track);
                            // buildTrackText returns an empty string only when the track has
                            // neither title nor uri. In that case the share text names the
                            // application instead.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog, which reads trackInfoItem, so the field must be set before
            // showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem != null) {
                        this.trackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download then play. It builds a PLAY intent for this row carrying the playlist id,
            // the manager's action prefix, the title if any, and a PendingIntent that reloads the
            // saved playlist. That intent is wrapped in a PendingIntent for the cache service to
            // use with the download. Each PendingIntent gets its own IdGenerator request code, so
            // it does not replace another one for the same service.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        int requestCode = IdGenerator.nextId();
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app990880.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548506_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio548506_PlaylistManager.createLoadIntent(this, "Audio548506_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Download the track and start playing it when it is ready
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, either through the bound cache service or, when
            // unbound, by starting AudioCacheService with a DOWNLOAD intent whose AUTOPLAY is
            // false. Live or non-downloadable tracks are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this action does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the row directly.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, and stop in group 17, act only when the service holds this playlist and the
            // row is its current index. Both clear the start position and autoplay before sending
            // the action.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart from zero. For the current row of the playing list it also seeks the player
            // to 0. For any other row only the cache service's stored progress is reset, which
            // needs the cache service. The rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.uriAt(index), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.uriAt(index), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the row's file from the cache, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFromCache(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Resolves the mode from the saved preference, then the playlist, then the service, then OFF.
     * readRepeatMode returns OFF when nothing is stored and null only when getPrefs returns null,
     * so the later fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode saved = readRepeatMode();
        Playlist.RepeatMode repeatMode;
        if (saved != null) {
            repeatMode = saved;
        }
        else if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
        else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        }
        else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode saved = readShuffleMode();
        Playlist.ShuffleMode shuffleMode;
        if (saved != null) {
            shuffleMode = saved;
        }
        else if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        }
        else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Applies the mode to this playlist, shuffling it when turned on, and then to the service's
     * own playlist object. It redraws the indicator, stores the mode name under PLAYLIST_MODE and
     * shows the message. The options menu passes null, so no toast appears from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // Only shuffle the service list if it has different tracks
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.sharesOrderWith(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The preference is written last, so the next getShuffleMode returns the mode just
        // applied.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * SHUFFLE keeps the current drawable and only tints it activeColor. SEQUENTIAL and any other
     * mode restore the shuffle drawable and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and stores it under
     * REPEAT_MODE, which getRepeatMode then prefers over both.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint: inactiveColor for OFF, activeColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Redraws both indicators from the resolved modes. It runs after the service connects and
     * after a playlist is loaded or expanded.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * Named file holding the shuffle and repeat modes. The list position uses getPreferences
     * instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev614087.app990880.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns OFF when nothing is stored. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }
    /**
     * Same contract as readRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }
    /**
     * Second step of the sound flow, reached once system settings may be written. It records the
     * request first. Without storage write permission it either explains and then asks, when
     * Android says a rationale is due, or asks directly, using the type as request code so
     * onRequestPermissionsResult can finish with pendingTrackIndex. With the permission already
     * granted it sets the sound at once.
     */
    private void requestRingtoneWithPermission(final int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int cmd) {
                                // The same listener serves both buttons, because showConfirmDialog
                                // wires it to OK and Cancel. Only OK re-requests, with pendingType
                                // as request code; any other button abandons the request.
                                switch (cmd) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio548506.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps request codes 1, 2 and 3 to RingtoneManager types. Any other type sets nothing,
            // but the pending values are still cleared.
            switch (type) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when canWriteSettings is false: it keeps the request and asks for confirmation.
     * OK opens the system write-settings screen with request code 50. onActivityResult then
     * continues with requestRingtoneWithPermission if access was granted.
     */
    private void showPermissionRationaleForSettings(final int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int cmd) {
                        switch (cmd) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Process this in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app990880"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Builds an OK and Cancel dialog whose two buttons both call positiveListener, which tells
     * them apart by the button constant it receives. Back-key or outside-touch cancels go to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Always returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null uri other than lastBadHtml. onPrepareDialog uses it so that a live item
     * whose uri is stored in lastBadHtml skips a new Shoutcast fetch and shows empty stream info
     * instead.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * Saved and restored with the instance state under STATE_LAST_BAD2_HTML, and read by
     * isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK button and cancel clear
     * it, onPrepareDialog fills the view only when it is set, and it is kept in the instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the texts, and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The running Shoutcast, asset or remote metadata task. It is kept so the progress dialog's
     * cancel and onDestroy can cancel it, and result handlers set it back to null.
     */
    AudioMetadataTaskBase metadataTask;
    /**
     * The item whose info is being fetched. It is set before the progress dialog opens and cleared
     * once a result or failure is handled. It is parceled into the instance state, so a recreated
     * activity resumes the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, reapplied after
     * layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. A null or empty field hides its heading, divider and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    private static boolean debugEnabled = true;
    /**
     * Ignores null or empty messages. It reuses one Toast created with empty text, so quick
     * successive calls replace the shown text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Finishes a storage permission request from requestRingtoneWithPermission. The request code
     * gives the sound type and pendingTrackIndex the track, and a grant sets the sound. An empty
     * result array means the request was interrupted and counts as a refusal. Other codes go to
     * the superclass, yet the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // clear pending items (either after success or failure)
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Managed dialog ids: 3 is the indeterminate progress dialog whose preparation starts the
     * fetch, and 2 is the track info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Entry point for Shoutcast results. It clears the task and pending item at once. Then, on the
     * UI thread through handler, it closes the progress dialog, fills the info fields and opens
     * the info dialog scrolled to the top. With a null handler nothing is shown.
     */
    void showTrackInfoFor(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void clearPendingItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearMetadataTask() {
        metadataTask = null;
    }

    /**
     * Builds the dialog texts for a live stream. Null info, or info identical by reference to
     * ShoutcastInfo.empty(), gives just the item title and no stream block. Artist, album and year
     * are always cleared, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastBlock;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty station name follows the title after a blank line. For example, title
            // "Jazz" and name "Night" give "Jazz", two line separators, then "Night".
            if (info.getName().length() > 0) {
                infoTitle = item.title + lineSeparator + lineSeparator + info.getName();
            } else {
                infoTitle = item.title;
            }
            // One line each for online or offline status, current and unique listeners, peak,
            // maximum and bitrate. Any non-zero online value counts as online.
            shoutcastBlock = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            shoutcastBlock = "";
        }
        infoShoutcast = shoutcastBlock;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;


    /**
     * Row to play once both playlist and service are ready, taken from the AutoPlayTrack intent
     * extra; -1 means none. refreshList and onServiceConnected set it back to -1 once they consume
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * Builds the controls and recycler, restores the info dialog and menu state, and then obtains
     * the playlist. An expandable list is requested from the manager service and arrives by
     * broadcast, while a resource list is built and shown at once. While the manager is already
     * loading, only the expandable flag and the refresh spinner are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548506_activity_title);

        // The controls come from a stub. If inflating yields no view, the stub is hidden so no
        // empty space is left.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to -1 (View.NO_ID), the inflated controls keep the id their
            // own layout gives them.
            musicControls.setInflatedId(-1);
            View controls = musicControls.inflate();
            if (controls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already cached, and each one found gets this
        // activity as click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is dereferenced without a null check here and in several handlers, so the
        // layout must provide R.id.recycler.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ActivityUtils.getAppNameId(this);
        }

        boolean trackInfoPending;
        // The info dialog counts as pending if it was showing or a fetch was in progress, that is,
        // when a parceled trackInfoItem exists. This decides how old the loaded playlist may be
        // below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD2_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A restored title is put back on the bar at once, before the service reports
            // anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;
        // When the manager is already loading, no second load is requested; the result arrives in
        // PlaylistManagerReceiver.
        if (!Audio548506_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548506_track_types, R.array.Audio548506_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away while track info is shown, otherwise accept a list up to a day old
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // This isn't a manager-playlist, but something from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built from the four parallel resource arrays with the saved modes and the class
                // name as playlist id. expandPlaylist uses the same key, source, modes and id.
                expander.key      = "Audio548506/playlist_2";
                expander = expander.withResources(this, R.array.Audio548506_track_files, R.array.Audio548506_track_titles,
                        R.array.Audio548506_track_descriptions, R.array.Audio548506_track_types);
                expander.source   = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode  = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the expandable flag. After recreation, the flags
                // restored from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548506_track_types, R.array.Audio548506_track_files);
            }
            // Check with the manager if the playlist is being expanded
            if (Audio548506_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // Recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme-derived colors before any swatch arrives; onToolbarSwatchReady
        // recolors whenever it is called.
        applyToolbarColor(-1);
    }

    /**
     * Only an expandable list is touched here. If the manager reports it EXPANDED it is expanded
     * again. If only SAVED, it is reloaded, accepting a saved list up to 86400000 ms old, that is
     * 24 × 60 × 60 × 1000, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio548506_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with a START intent, creating it if needed, unless a bind is done or
     * already pending. It registers the three local receivers that are not yet registered, then
     * refreshes the player bar. onStop undoes each step, so broadcasts are handled only between
     * onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent in = new Intent("com.mivorio.dev614087.app990880.audio.action.START", null, this, AudioService.class);
            in.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
            bindService(in, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It unbinds the service, unregisters the receivers and drops the cached title and seek
     * bar views, which are found again lazily. Hiding the refresh spinner also clears
     * startProgressWhenReady.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio548506_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound too: once bindService has been called the connection is
        // registered, even before onServiceConnected.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Each managed dialog is created once here. Android calls onPrepareDialog before every show,
     * and that is where contents are filled and the fetch is started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the info dialog is not
                            // reopened after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the task and
                // item, and removes the dialog, so the next showDialog creates it afresh. With no
                // task running, cancelling does nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel (DialogInterface dialog) {
                        AudioMetadataTaskBase task = metadataTask;
                        if (task != null) {
                            task.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For the info dialog it fills each section from the info fields and restores the scroll
     * offset. For the progress dialog it starts the fetch that fits trackInfoItem, or posts the
     * failure runnable when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text.
                        tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections repeat one pattern:
                    // show heading, divider and text when the field is non-empty, hide all three
                    // otherwise.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(infoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new texts have
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // trackInfoItem comes from the context menu or from the restored bundle. This
                // branch runs each time the progress dialog is shown, including when Android
                // restores it after recreation, so a restored item restarts its fetch.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live item gets a ShoutcastMetadataTask unless its uri equals
                        // lastBadHtml. That uri goes straight to showTrackInfoFor with empty
                        // stream info.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio548506_ShoutcastInfoCallback(this, item));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoFor(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        InfoCallback trackInfoTaskListener = new Audio548506_TrackInfoCallback(this, item);

                        // Assets are opened here on the UI thread, and the descriptor is handed to
                        // AssetMetadataTask, which closes it. Other non-live items go to
                        // RemoteMetadataTask with their uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoTaskListener);
                            metadataTask = assetMetadataTask;
                            try {
                                String assetPath = item.uri;
                                // Asset uris are relative to the playlist's folder when it has
                                // one: folder "audio" and uri "a.mp3" open "audio/a.mp3". This
                                // line dereferences playlist, so an asset item needs a loaded
                                // playlist.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + '/' + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fallback runnable still shows
                                // the title and description. It is posted, so it runs after this
                                // preparation finishes.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio548506_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(trackInfoTaskListener);
                            metadataTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the failure runnable closes the progress dialog and
                    // shows a toast.
                    if (handler != null) {
                        handler.post(new Audio548506_TrackInfoFailure(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Pins the share action to the toolbar while sharing is enabled and removes it otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean baseMenu = false;
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. If showRefreshItem was
        // called before the menu existed, its spinner starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, baseMenu);
    }

    /**
     * Checks the submenu entries that match the resolved modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and an unknown repeat mode checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Mark the current mode in the menu
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh, goto_current_track, stop and share return true without
     * the superclass; the repeat entries do so only when a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        int id = menuItem.getItemId();

        // Refresh saves the scroll row before re-expanding, so the rebuilt list can scroll back to
        // it.
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries act only with a playlist loaded and otherwise fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle entries apply the mode even without a playlist and then still pass the item
            // to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(menuItem);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            // Do not invoke super
            return true;
        } else if (id == R.id.stop) {
            Intent intent;
            if (audioService != null) {
                // Stop playing audio
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // Do not invoke super
            return true;
        } else if (id == R.id.share) {
            // Prefers the service's current title and uri. The title is skipped when it is empty
            // or equals the no_track text. With both present, the text is the formatted
            // listening_to line, a space, then the uri.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getCurrentTitle();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasUri())
                {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1)
            {
                // Without a service track, the playlist's current item is described by
                // buildTrackText.
                shareText = buildTrackText(playlist.getCurrentItem());
            }
            // An empty text falls back to a listening_to line that names the application.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            // Do not invoke super
            return true;
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file with the given age limit in
     * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * replies, the latter by expanding from resources.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.LOAD", null,
                this, Audio548506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", "Audio548506_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Attaches the adapter on first use, or hands the current playlist to the existing one, then
     * restores the saved scroll row. Once both playlist and service exist, it honours a pending
     * autoplay row or startFromFirst.
     */
    private void refreshList() {
        RecyclerView list = recycler;
        if (list != null) {
            // Recycler view
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548506);
                list.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) list.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Runs before any autoplay, so the list shows the saved scroll row rather than the
            // played row.
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist temp = audioService.getPlaylist();

                    boolean sameTracks = playlist.isSamePlaylist(temp);
                    // && binds tighter than ||, so a stopped service always plays the row, while a
                    // paused one plays it only when it holds a different playlist. autoPlayTrack
                    // and startFromFirst are consumed even when nothing is played.
                    if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startFromFirst) {
                    Playlist temp = audioService.getPlaylist();
                    boolean sameTracks = playlist.isSamePlaylist(temp);
                    if (audioService.isStopped() || audioService.isPaused() && !sameTracks) {
                        playTrack(0);
                    }
                }
                startFromFirst = false;
            }
        }
    }

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track text to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a list the manager has to expand. It decides whether
     * onStop saves, onRestart reloads and the refresh item appears.
     */
    private boolean playlistExpandable;
    /**
     * Request to play row 0 once ready. onCreate sets it false, and each consumer resets it after
     * use.
     */
    private boolean startFromFirst;

    /**
     * Saves the pending fetch item, lastBadHtml, the dialog flag and texts, the menu flags and the
     * bar title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD2_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the key is
        // left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, infoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }


    /**
     * Stores the first fully visible row in the activity's own preferences, using 0 when the
     * layout manager returns -1 because no row is fully visible. It also stores the playlist's
     * playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences wPrefs = getPreferences(MODE_PRIVATE);
            if (wPrefs != null) {
                SharedPreferences.Editor editor = wPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences aPrefs = getPreferences(MODE_PRIVATE);
        if (aPrefs != null) {
            int index = aPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist matches with this
     * one. It guards transport actions, button state and the service broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Changing a string value loses state
     * saved under the previous value.
     */
    private static final String STATE_LAST_BAD2_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. The track info results go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set when showRefreshItem is called before refreshItem exists, so onCreateOptionsMenu starts
     * the spinner later. It is kept in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable lists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Return from the write-settings screen. The result code is not consulted; canWriteSettings is
     * checked directly. With access, a pending request continues to the storage permission step;
     * without it, the request is abandoned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSIONS_REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available. It hides the ringtone entry and refuses ringtones on devices without phone
     * service.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a playlist from the same key, source, modes and id as onCreate, but without the
     * resource arrays, and places it in the manager with setCurrentPlaylist. It then asks the
     * manager service to expand it from the four arrays and save the result to the JSON file. The
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548506_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key      = "Audio548506/playlist_2";
        expander.source   = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode  = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Prepare the playlist for being passed back after expanding
        Audio548506_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548506_track_files);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548506_track_titles);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548506_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548506_track_types);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", "Audio548506_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh progress until the service is finished
        showRefreshItem();
    }

    /**
     * Swaps the refresh item for the progress layout when the menu exists. Otherwise it records
     * the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    /**
     * Restores the normal refresh item and drops any pending spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Formats a share line: the title, followed in parentheses by album, artist and year, each
     * only if non-empty and separated by commas. For example, title "Song", album "Live" and
     * artist "Band" give "Song (Live, Band)".
     */
    private String buildTrackText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundYear = year != null && year.length() > 0;
                if (foundAlbum || foundArtist || foundYear) {
                    title = itemTitle + " (";
                    boolean separator = false;
                    if (foundAlbum) {
                        title += album;
                        separator = true;
                    }
                    if (foundArtist) {
                        if (separator) {
                            title += ", ";
                        }
                        title += artist;
                        separator = true;
                    }
                    if (foundYear) {
                        if (separator) {
                            title += ", ";
                        }
                        title += year;
                    }
                    title += ")";
                } else {
                    title = itemTitle;
                }
                // The uri follows after a space whenever the item has one.
                if (item.hasUri()) {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                // Without a title, the bare uri is used if it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // Returns an empty string for a null item or one with neither title nor uri; callers use
        // that to fall back to the application name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Maps a RingtoneManager type to its display string for the error toasts. Any other type
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int typeName;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }


    /**
     * True only in the MEDIA_MOUNTED state; read-only or absent storage counts as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has phone service. Each failed
     * check shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app990880.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Called before comparing the service's list with the new one.
                Playlist.ensureReady();
                // When the service's list is identical to this activity's playlist, its index is
                // left alone and only the playback state is copied. Otherwise, if the service
                // holds a different playlist altogether, the method returns without handing the
                // new list over.
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list, first as an item, then by uri. Example: if row 4 of the service's list
                    // no longer holds its current item and that item sits at row 2 of the new
                    // list, row 2 becomes current.
                    int tempIndex = current.currentIndex();
                    if (tempIndex == -1 || !AudioItem.isSameTrack(current.getItem(tempIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            tempIndex = newList.indexOf(item);
                            if (tempIndex == -1) {
                                tempIndex = newList.indexOf(item.uri);
                            }
                        } else {
                            tempIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1 from a failed
                    // lookup, leaves the new list's own current index.
                    if (newList.isValidIndex(tempIndex)) {
                        newList.setCurrentIndex(tempIndex);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // When the service had no list, the new one is handed over with no index or state
            // adjustment.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current playlist
     * with the resolved modes, sync it to the service and redraw; LOADED also saves it back and
     * refreshes the bar, while EXPANDED ends the spinner. NOT_LOADED starts an expansion, and an
     * ERROR whose status is ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The user may currently have another playlist in the queue.
                boolean inSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are resolved before the swap, so the loaded list takes the preference
                // values rather than those it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio548506_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Writes the loaded list back through the manager.
                    savePlaylist();
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Restarts the paused blink, because refreshing the bar resets it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same pre-swap check as for PLAYLIST_LOADED.
                boolean inSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio548506_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The expansion is finished, so another refresh may be started
                hideRefreshItem();
            } else if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw. Only
                // ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
            else if ("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            }
        }
    }

    /**
     * Puts the current playlist in the manager before starting the SAVE request that writes it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548506.PlaylistManager.action.SAVE", null,
                this, Audio548506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", "Audio548506_playlist.json");
        Audio548506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible. It is started while
     * this playlist is paused, and resetBlink or onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Visibility to apply on the next tick.
     */
    private boolean blinkOn = false;

    /**
     * Stops the blink and leaves the label visible. It does nothing until the time label has been
     * looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeros it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * updates buttons, blinking, seek bar and title. POSITION_CHANGED moves the seek bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // A missing or unknown state name makes valueOf throw. All rows are redrawn after
                // each handled state.
                switch (state) {
                    // The pause button shows as soon as preparation starts, and progress restarts
                    // at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // The title is cleared only when it is not already the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // A pause shows the play button and starts the blink; the next Playing or
                    // Preparing state stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is taken as-is for both the seek bar and the label; 0 when the
                // extra is absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app990880.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. Non-empty text is blanked while the
                // service is stopped and a real title is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev614087.app990880.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks the view up once and caches it.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index even when nothing ends up playing. When the adapter has
     * an item at that row and the service is set, it hands the playlist to the service and sends
     * PLAY with the row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;
            // After a disconnect, the same PLAY intent is also used to bind again.
            if (serviceBound)
            {
                updatePlayerUi();
            }
            else
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the bar and starts the blink if
     * the service is paused on this list, then reconciles the playlists. Indicators are redrawn at
     * the end.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service playing this list starts the blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list. A service holding
                // the same playlist lends its instance to the activity and adapter, so both share
                // one object and index. A different playlist is left playing.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(temp)) {
                    playlist = temp;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }
                // A pending autoplay row takes precedence over startFromFirst, and both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }
            updateIndicators();
        }

        // Only serviceBound is cleared; audioService keeps the old reference, and playTrack binds
        // again when it finds serviceBound false.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder, selects the shared audio_cache.dat file and merges
     * this activity's Audio548506_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio548506_cache.dat");
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Records the text in statusText even when the view is not there, so it survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and caches it; blinkTimer and resetBlink use the same cached view.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Pause replaces play only when asked and the service holds this playlist, so another playlist
     * playing elsewhere still shows play here.
     */
    private void updatePlayPauseButtons(boolean isTrackPlaying) {
        isTrackPlaying = isTrackPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Cached title view; onStop and playTrack set it to null so it is looked up again.
     */
    private TextView trackTitleView;

    /**
     * Rebuilds the player bar from the service. It always looks the seek bar up afresh and does
     * nothing more if the layout has none.
     */
    private void updatePlayerUi() {
        // The main player ui
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service is absent or playing another list, the bar resets to zeros and the
            // no_track text, the blink stops and the rows are redrawn.
            if (!isPlayingThisPlaylist() || audioService == null) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when nothing, or the no_track
                    // text, is showing, so an error message or now-playing text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    String timeCurrentLabel;
                    int timeCurrent = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        timeCurrentLabel = TimeFormatter.format(timeCurrent);
                    } else {
                        seekBar.setProgress(0);
                        timeCurrentLabel = "0:00";
                    }
                    setTimeCurrent(timeCurrentLabel);
                    String duration;
                    int timeTotal = audioService.getDuration();
                    if (timeTotal != -1) {
                        duration = TimeFormatter.format(timeTotal);
                    } else {
                        duration = "0:00";
                    }
                    setTimeTotal(duration);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop in progressRunnable while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list. The
                        // time label follows the drag whenever a service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String time = TimeFormatter.format(progress);
                                setTimeCurrent(time);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time label, and posts itself again after
     * 1000 ms while the service plays. The loop ends on pause or stop, or once onStop has dropped
     * the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setTimeCurrent(TimeFormatter.format(timeCurrent));
                    } else {
                        // A position of -1 is passed to the seek bar as-is, but the label shows
                        // 0:00.
                        seekBar.setProgress(timeCurrent);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}
