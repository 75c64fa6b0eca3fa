/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, forwards play, pause,
 * seek and track choices to AudioService, and offers per-track actions such as track info,
 * sharing, cache downloads and setting a track as ringtone, notification or alarm sound. The
 * playlist comes either straight from resource arrays or, when Playlist.isExpandable says so, from
 * Audio548544_PlaylistManager, which loads, expands and saves it in the background and replies
 * with local broadcasts. The playlist field and the bound audioService are the state most methods
 * consult, and isPlaylistActive decides whether the service is working on the playlist this screen
 * shows. onStart binds the service and registers three local receivers, and onStop saves, unbinds
 * and unregisters them, so service updates reach the UI only between those two calls.
 */
package com.mivorio.dev614087.app990880;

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
 * Serves as the click listener for the transport and indicator buttons and as PlaylistAdapter's
 * item-click and context-menu listener. A row tap reaches onItemClick, and a long press builds its
 * menu in onCreateItemContextMenu, with the row position carried as the menu item id.
 */
public class Audio548544 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the application name, looked up once. It is read only to build the fallback
     * share text "listening to <app name>" when no track text can be built.
     */
    int appNameId = -1;
    /**
     * The trackInfo* fields hold what dialog 2 displays. showTrackInfo or the metadata callback
     * fill them, onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and
     * onCreate carry them across recreation under the TrackInfo* keys. trackInfoScrollY is the
     * description's scroll offset and is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog should be visible. It is set when dialog 2 is shown and
     * cleared by its OK button or by cancelling it. onPrepareDialog fills the views only while it
     * is true, and onCreate uses it to choose max age 0 instead of one day for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched behind progress dialog 3. onContextItemSelected sets it
     * before showDialog(3), onPrepareDialog reads it to choose the task, and the result paths
     * clear it. A non-null value is saved as GettingTrackInfo, so a recreated activity knows a
     * lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy call
     * cancel(true) on it. It is null when no lookup is running.
     */
    AudioMetadataTaskBase loadTask;
    /**
     * URL of a live stream whose Shoutcast lookup failed earlier. isDifferentFromLastBad compares
     * against it so the same stream is not fetched again, and it is saved under LastBad7Html.
     * volatile makes a write from any thread visible to later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Static, so every instance of this activity shares it. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * The playlist the list shows. On connect it is replaced by the service's own instance when
     * both describe the same playlist. It is also replaced by the manager's playlist on the LOADED
     * and EXPANDED broadcasts, so do not hold a reference to it across those events.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy. It stays non-null after
     * onServiceDisconnected and after onStop, so serviceBound, not this field, tells whether a
     * connection is live.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. While it is null, most cache actions start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These three codes serve both as runtime permission request codes and as the sound-type
     * selector. handlePermissionForSave and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;
    /**
     * The sound request and playlist position waiting on a permission step, or -1 when nothing is
     * waiting. They survive the trip through the system write-settings screen and the runtime
     * permission prompt. Grant, denial, cancel and result handling each reset both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    /**
     * Last text written to the track title view. updateSeekBar overwrites the title only when this
     * is null or the no_track text. It is saved as StatusText so the title comes back after
     * recreation.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when Audio548544_PlaylistManager manages the playlist rather than it being built inline
     * from resources. onRestart reloads or re-expands, and onStop saves, only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0, unless an
     * autoPlayTrack takes precedence. Both paths reset it to false.
     */
    private boolean reloadPending;
    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * A single Toast reused by showToast, so quick toggles of shuffle or repeat replace the
     * visible message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled control icons. applyToolbarTheme replaces both, using either
     * the toolbar theme or the color passed from onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * bindingPending is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind that has not completed is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * refreshItem is the refresh action, null when the menu is not built or refreshing is not
     * offered. refreshSpinning records that the spinner was requested before the item existed, so
     * onCreateOptionsMenu can start it later. needRefresh decides whether the refresh item is kept
     * at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * Feature switches for the row context menu and the share action. All of them start true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Each tick flips the current-time label between visible and invisible to show that playback
     * is paused. blinkVisible starts false, so the first tick hides the label and sets the flag to
     * true, and the second tick shows it again. Ticks before the label has been looked up do
     * nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio548544.this.currentTimeView != null) {
                if (Audio548544.this.blinkVisible) {
                    Audio548544.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio548544.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio548544.this.blinkVisible = !Audio548544.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so its posts
     * run there. Metadata results are posted through it before they touch dialogs or fields.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service for the playback position once a second and copies it into the seek bar
     * and the current-time label. It reschedules itself through the seek bar only while the
     * service reports playing, so it stops by itself on pause or stop. After onStop has cleared
     * the seek bar it does nothing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio548544.this.audioService != null && Audio548544.this.seekBar != null) {
                int position = Audio548544.this.audioService.getPosition();
                // A position of -1 means the service has no position, and the label then reads
                // 0:00.
                if (position != -1) {
                    Audio548544.this.seekBar.setProgress(position);
                    Audio548544.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio548544.this.seekBar.setProgress(position);
                    Audio548544.this.setCurrentTimeText("0:00");
                }

                if (Audio548544.this.audioService.isPlaying()) {
                    Audio548544.this.seekBar.postDelayed(Audio548544.this.progressRunnable, 1000L);
                }

            }
        }
    };
    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once,
     * either when the service connects or when refreshList runs with a bound service, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Brings the screen in line with the playback service each time a bind completes. It stores
     * the service, refreshes the seek bar and title, and decides which playlist instance both
     * sides share.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's serviceRef, whose get() may return null.
            // The checks below cover that case.
            Audio548544.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio548544.this.serviceBound = true;
            Audio548544.this.updateSeekBar();
            // If the service is paused on this playlist, the time label starts blinking at once
            // instead of waiting for the next state broadcast.
            if (Audio548544.this.audioService != null && Audio548544.this.isPlaylistActive() && Audio548544.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio548544.this.startBlinking();
            }

            // If the service holds a non-empty playlist that isSamePlaylist matches, the activity
            // adopts the service's instance, so the current index and state are shared. If the
            // service holds no playlist or an empty one, it receives this one. A different
            // non-empty playlist in the service is left alone. The first two cases also reset
            // startPosition to 0 and turn autoplay off.
            if (Audio548544.this.playlist != null && Audio548544.this.audioService != null) {
                Playlist servicePlaylist = Audio548544.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio548544.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio548544.this.playlist = servicePlaylist;
                        Audio548544.this.audioService.startPosition = 0;
                        Audio548544.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio548544.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio548544.this.audioService.setPlaylist(Audio548544.this.playlist);
                    Audio548544.this.audioService.startPosition = 0;
                    Audio548544.this.audioService.setAutoPlay(false);
                }

                // An explicit autoPlayTrack wins over a pending reload. Either way reloadPending
                // is cleared, so refreshList does not start playback a second time.
                if (Audio548544.this.autoPlayTrack >= 0) {
                    Audio548544.this.playTrackAt(Audio548544.this.autoPlayTrack);
                    Audio548544.this.autoPlayTrack = -1;
                    Audio548544.this.reloadPending = false;
                } else if (Audio548544.this.reloadPending) {
                    Audio548544.this.playTrackAt(0);
                    Audio548544.this.reloadPending = false;
                }
            }

            // Redraws the shuffle and repeat buttons from the stored preferences, with the
            // playlist or the service as fallbacks.
            Audio548544.this.updateShuffleIndicator(Audio548544.this.getShuffleMode());
            Audio548544.this.updateRepeatIndicator(Audio548544.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            Audio548544.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. It stores the service, then selects audio_cache.dat before
     * calling mergeAndDeleteFile on Audio548544_cache.dat, so the merge has a target file. On
     * disconnect the cache listener is dropped as well.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio548544.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio548544.this.cacheBound = true;
            Audio548544.this.audioCacheService.selectFile("audio_cache.dat");
            Audio548544.this.audioCacheService.mergeAndDeleteFile("Audio548544_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio548544.this.cacheBound = false;
            Audio548544.this.cacheListener = null;
        }
    };

    /**
     * Request code 50 is the code handleSettingsPermission uses to open the system write-settings
     * screen. The result code is ignored, and the permission is checked again with
     * canWriteSettings instead. If writing is now allowed and a sound request is waiting, the flow
     * moves on to the storage permission step; otherwise the waiting request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPosition != -1) {
                    this.handlePermissionForSave(this.pendingPermissionRequest, this.pendingPosition);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop do nothing until the
     * service is bound. Each action is sent as an intent to the service's own class, with the
     * action string the service supplies.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the current playlist to the service and starts at the playlist's
                    // current index, or at index 0 when there is no playlist. PLAYER_TYPE 0
                    // matches what onStart sends when binding.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    this.broadcastEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it is on this playlist. Otherwise
                // only the local current index moves, and the list is redrawn to show it without
                // starting playback. With no playlist at all, a toast reports the problem.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so each tap switches between
                // SEQUENTIAL and SHUFFLE.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode each time.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * True only when the service is known and holds a playlist that isSamePlaylist matches with
     * the one shown. Prev and next, seeking and every service broadcast are gated on it, so a
     * service playing some other playlist leaves this screen's controls idle.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The menu item id is the playlist position and the group id is the action, as set by
     * onCreateItemContextMenu. Most groups return true directly. Only groups 11, 14 and 15 break
     * out of the switch to reach the analytics calls at the end, and unknown groups go to the
     * superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 (track info) stores the item and opens progress dialog 3. onPrepareDialog then
        // starts the metadata lookup for pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Permission
                // to write system settings is checked first. If it is not granted, the user is
                // sent to the settings screen and the request waits in pendingPermissionRequest
                // and pendingPosition. If it is granted, the storage permission step follows.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.handlePermissionForSave(PERMISSION_WRITE_RINGTONE, position);
                    } else {
                        this.handleSettingsPermission(PERMISSION_WRITE_RINGTONE, position);
                    }
                }

                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.handlePermissionForSave(PERMISSION_WRITE_NOTIFICATION, position);
                    } else {
                        this.handleSettingsPermission(PERMISSION_WRITE_NOTIFICATION, position);
                    }
                }

                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.handlePermissionForSave(PERMISSION_WRITE_ALARM, position);
                    } else {
                        this.handleSettingsPermission(PERMISSION_WRITE_ALARM, position);
                    }
                }

                return true;
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = this.buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns an empty string when the item has
                            // neither title nor URI, and the text then falls back to "listening to
                            // <app name>".
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.appNameId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }

                return true;
            }
            // Group 11 downloads a track and asks for playback afterwards. Live streams,
            // non-downloadable items and a null playlist are ignored. A PLAY intent for
            // AudioService carries the position, playlist id, manager key prefix, title and a
            // PendingIntent that loads the saved playlist JSON. That intent is wrapped in another
            // PendingIntent, which goes to the cache service with the download.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }

                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    return true;
                }

                // Fresh request codes from IdGenerator keep each PendingIntent distinct. With
                // flags 0, a PendingIntent whose request code and intent match an existing one is
                // returned as that one, and extras are not part of the comparison.
                int requestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev614087.app990880.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_MANAGER_PREFIX", Audio548544_PlaylistManager.getKeyPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TITLE", title);
                }

                Intent loadIntent = Audio548544_PlaylistManager.createLoadIntent(this, "Audio548544_playlist.json");
                playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // If no PendingIntent can be created, the download is not started and a toast
                // reports it.
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // With the cache service bound, the download goes straight to it. Otherwise a
                // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts the
                // service.
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT", autoplayIntent);
                    this.startService(downloadIntent);
                }
                break;
            }
            // Group 12 queues a plain download under the same live-stream and downloadable checks.
            // When the service has to be started by intent, AUTOPLAY is false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }

                        this.audioCacheService.downloadFile(audioItem.uri);
                    }
                }

                return true;
            }
            // Group 13 cancels a download, but only through a bound cache service. With no service
            // bound, the choice is ignored.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                this.playTrackAt(position);
                break;
            // Groups 16 and 17 pause or stop playback only when the chosen row is the service's
            // current track on this playlist. For any other row they do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                return true;
            // Group 18 rewinds a track. For the current track of the active playlist, the service
            // seeks to 0 and any saved progress is cleared. For other rows only the saved progress
            // in the cache is reset, which needs a bound cache service. The list is redrawn only
            // if one of these steps happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.uriAt(position), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.uriAt(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            // Group 19 removes the track from the cache, either through the bound service or with
            // a DELETE intent when none is bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            return true;
                        }

                        this.audioCacheService.deleteFromCache(audioItem.uri);
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the groups that break out of the switch.
        this.broadcastEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the controls and the list and restores saved dialog and title state. It then obtains
     * the playlist, either by building it from resources or by asking the playlist manager to load
     * it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio548544_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(-1), which is View.NO_ID, keeps the inflated layout's own root id
            // rather than assigning a new one. The stub is hidden if inflation returns null.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached. Each control present in the layout
        // gets this activity as its click listener, and controls that are absent are skipped.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a full relayout when the adapter contents
        // change. The layout manager is kept for saving and restoring the scroll position.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameId is -1 until it is set once here, so a retained value is not reloaded.
        if (this.appNameId == -1) {
            this.appNameId = ActivityUtils.getAppNameId(this);
        }

        // restoringTrackInfo becomes true when the dialog was visible or a lookup was pending at
        // save time. It later selects max age 0 instead of one day for the playlist load.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem counts as restoring track info even when ShowingTrackInfo was
            // false.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every create, recreation included, because getIntent returns the launching
            // intent again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.reloadPending = false;
        // When the manager is idle, the resource arrays decide where the playlist comes from. An
        // expandable playlist is loaded from Audio548544_playlist.json through the manager, with
        // max age 86400000 ms (one day) on a plain start and 0 while track info is being restored.
        // Otherwise the playlist is built from the resource arrays under key
        // Audio548544/playlist_7 and shown at once. While the manager is busy, no new request is
        // made.
        if (!Audio548544_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548544_track_types, R.array.Audio548544_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The built playlist takes the stored shuffle and repeat modes and uses this class
                // name as its playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio548544/playlist_7";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio548544_track_files, R.array.Audio548544_track_titles, R.array.Audio548544_track_descriptions, R.array.Audio548544_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.playlistId = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        } else {
            // Without saved state the flag is recomputed; with saved state the restored
            // PlaylistIsExpandable value stands. needRefresh follows the flag, so the refresh
            // action appears only for expandable playlists.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548544_track_types, R.array.Audio548544_track_files);
            }

            // An expansion that is already running gets its spinner back. If the menu is not built
            // yet, startRefreshAnimation only records the request.
            if (Audio548544_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the name Context.WINDOW_SERVICE stands for.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarTheme to take the colors from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the progress dialog shown while metadata loads.
     * Both are managed dialogs, so onPrepareDialog fills in their contents each time they are
     * shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = view;
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio548544.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio548544.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one. If no task is running, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio548544.this.loadTask != null) {
                            Audio548544.this.loadTask.cancel(true);
                            Audio548544.this.loadTask = null;
                            Audio548544.this.pendingItem = null;
                            Audio548544.this.removeDialog(3);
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
     * Builds the options menu. Share is either promoted to the action bar with its icon or
     * removed, and refresh is kept only when needRefresh is set. If the spinner was requested
     * before the menu existed, it is started here on the new item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            // refreshItem is cleared together with removing the item, so later spinner calls only
            // set the flag.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the superclass reports a delayed ad load, the content ad is loaded again into the same
     * container.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer, cancels any metadata lookup and drops the service reference.
     * Unbinding and removing the receivers are handled in onStop.
     */
    public void onDestroy() {
        this.blinkTimer.stop();
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the overflow and action-bar items. Returning false passes the item on to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then asks the manager to rebuild the
                // playlist from the resource arrays.
                this.saveListPosition();
                this.expandPlaylist();
                this.broadcastEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they are left to the superclass.
                // No toast is shown here because the message passed is null.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // When the service has a track, the text is getString(listening_to, title)
                // followed by a space and the current item's URI. A title equal to no_track is
                // skipped, which leaves only the URI. Without a track in the service, the local
                // current item is described through buildNowPlayingText. An empty result falls
                // back to the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, this.appNameId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the item still goes
            // on to the superclass.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row and the playback state each time the screen is paused.
     */
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. In dialog 2, each optional field (artist,
     * album, year, Shoutcast, description) shows its heading, divider and text only when
     * non-empty, and all three are hidden otherwise. For dialog 3 it starts the metadata lookup
     * for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    // A null or empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio548544.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use the Shoutcast lookup unless their URL is the one that failed last.
            // In that case the dialog opens with empty stream info and no request is made. Other
            // items use the asset task for packaged files and the remote task for everything else.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastMetadataTask.LoadCallback shoutcastListener = new TrackInfoLoadListener(this, item);
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
                        this.loadTask = shoutcastTask;
                        // The task is given the stream URL, and TrackInfoLoadListener receives its
                        // result.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                // The callback clears the lookup state, then posts to the main-thread handler to
                // replace the progress dialog with dialog 2. A non-empty metadata title wins;
                // otherwise the playlist title is used. The description always comes from the
                // playlist item, and the Shoutcast section is emptied.
                InfoCallback metadataListener = new InfoCallback() {
                    public final void onTrackInfo(final TrackInfo metadata) {
                        Audio548544.this.loadTask = null;
                        Audio548544.this.pendingItem = null;
                        if (Audio548544.this.handler != null) {
                            Audio548544.this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio548544.this.removeDialog(3);
                                    if (metadata.title != null && metadata.title.length() > 0) {
                                        Audio548544.this.trackInfoTitle = metadata.title;
                                    } else {
                                        Audio548544.this.trackInfoTitle = item.title;
                                    }

                                    Audio548544.this.trackInfoAlbum = metadata.album;
                                    Audio548544.this.trackInfoArtist = metadata.artist;
                                    Audio548544.this.trackInfoYear = metadata.year;
                                    Audio548544.this.trackInfoShoutcast = "";
                                    Audio548544.this.trackInfoDescription = item.description;
                                    Audio548544.this.trackInfoScrollY = 0;
                                    Audio548544.this.showingTrackInfo = true;
                                    Audio548544.this.showDialog(2);
                                }
                            });
                        }

                    }

                    // A failed lookup still opens the info dialog, using the playlist's own title
                    // and description.
                    public final void onMetadataFailed(AudioItem failedItem) {
                        Audio548544.this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.loadTask = assetTask;

                    try {
                        // Assets are opened relative to the playlist folder: folder "music" and
                        // URI "a.mp3" give "music/a.mp3". A null or empty folder uses the URI
                        // alone.
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.loadTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio548544.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                this.loadTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio548544.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the radio item matching the current shuffle and repeat
     * modes. Any repeat mode other than ALL_TRACKS and ONE_TRACK checks Off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubItem = shuffleItem.getSubMenu();
            if (shuffleSubItem != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = shuffleSubItem.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubItem = repeatItem.getSubMenu();
            if (repeatSubItem != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubItem.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the PERMISSION_WRITE_* constants passed by handlePermissionForSave.
     * Only a grant continues to setAsSound with the remembered position. The pending pair is reset
     * afterwards for every code, including codes handed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingPosition = -1;
    }

    /**
     * For manager-driven playlists, returning to the screen brings the list up to date. An
     * EXPANDED status triggers a new expansion, and a SAVED status a load with a one-day max age.
     * Other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio548544_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is keeping the instance; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, title and refresh state under the keys onCreate reads back. The scroll
     * offset is taken from the live dialog only while it is showing. Otherwise TrackInfoScrollY is
     * not written and restores as 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService once per start with BIND_AUTO_CREATE and registers the three local
     * receivers. The null checks stop a receiver from being registered twice, since onStop nulls
     * each one after unregistering it. updateSeekBar runs at once, and again from
     * onServiceConnected when the binding completes.
     */
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev614087.app990880.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playServiceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts for AudioServiceReceiver: state, now-playing text, position,
            // track change and error.
            filter = new IntentFilter("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app990880.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService.
            filter = new IntentFilter("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves a manager-driven playlist unless the manager is already saving or expanding. It then
     * cancels cache reconciliation, unbinds, unregisters all three receivers and drops cached
     * views, which the next updateSeekBar looks up again.
     */
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio548544_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindingPending) {
            this.unbindService(this.playServiceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing trackTitleView also makes updateSeekBar rewrite the title after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch color, so the controls' background is left unchanged. The icon tint is
     * still reapplied with the given text color.
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The check goes through the static activityHelper with the "material" key.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio548544_activity_title);
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            this.broadcastEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes position the current index, hands the playlist to the service and sends the play
     * action with TRACK_INDEX. This needs both an adapter item at that position and a known
     * service; otherwise only the local index changes. Nulling trackTitleView lets updateSeekBar
     * write the new title. If the service is not bound, it binds with the same play intent, and
     * the seek bar update waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(intent, this.playServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            this.updateSeekBar();
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position, and its group id is
     * the action that onContextItemSelected switches on: 6 for info (only when the item exists), 1
     * for ringtone (only with telephony), 2 for notification, 3 for alarm and 4 for share. An
     * invalid position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    /**
     * First step for a sound request when writing system settings is not allowed. It remembers the
     * request and explains why. On OK it opens the system write-settings page for this package
     * with request code 50, which onActivityResult answers. Cancel, back or any other button
     * clears the waiting request.
     */
    private void handleSettingsPermission(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPosition = position;
        this.showMessageDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                    case -1:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the settings page
                        // for this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app990880"));
                        Audio548544.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                        Audio548544.this.pendingPermissionRequest = -1;
                        Audio548544.this.pendingPosition = -1;
                        break;
                    default:
                        Audio548544.this.pendingPermissionRequest = -1;
                        Audio548544.this.pendingPosition = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio548544.this.pendingPermissionRequest = -1;
                Audio548544.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. Without it, the rationale dialog is shown
     * when Android asks for one, and the request uses requestType as its request code so
     * onRequestPermissionsResult knows the sound type. The position waits in pendingPosition. If
     * the permission is already granted, the sound is set at once and the pending pair is cleared.
     */
    private void handlePermissionForSave(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showMessageDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1:
                                // The code used here is pendingPermissionRequest, set at the top
                                // of handlePermissionForSave, so it equals requestType.
                                ActivityCompat.requestPermissions(Audio548544.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio548544.this.pendingPermissionRequest);
                                break;
                            case -2:
                                Audio548544.this.pendingPermissionRequest = -1;
                                Audio548544.this.pendingPosition = -1;
                                break;
                            default:
                                Audio548544.this.pendingPermissionRequest = -1;
                                Audio548544.this.pendingPosition = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio548544.this.pendingPermissionRequest = -1;
                        Audio548544.this.pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSION_WRITE_RINGTONE:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_NOTIFICATION:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_ALARM:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingPosition = -1;
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back goes to the cancel listener.
     */
    private void showMessageDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony. Otherwise phone type 0 (PHONE_TYPE_NONE)
     * means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and, for type 1 (TYPE_RINGTONE), that the device has
     * telephony. Each failure shows its own toast. SetRingtoneService then receives the item, the
     * playlist folder and the sound type, and its answer arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up again on each call because onStop clears it.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // On the active playlist, the title is written only if the view is not cached yet, the
            // text is null, or it shows no_track. A position or duration of -1 reads 0:00, and
            // position polling starts if the service is playing. When the playlist is not active,
            // everything is reset and disabled, the title shows no_track and the list is redrawn.
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the service's duration. Progress from getPosition and
                    // values passed to seekTo use the same scale.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    int position = this.audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    this.setCurrentTimeText(currentText);
                    int duration = this.audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }

                    this.setTotalTimeText(totalText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek. A drag while the service is on another playlist updates
                // the label without seeking.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio548544.this.audioService != null) {
                            if (Audio548544.this.isPlaylistActive()) {
                                Audio548544.this.audioService.seekTo(progress);
                            }

                            Audio548544.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing on the active playlist,
     * play otherwise. Buttons are looked up lazily, and absent ones are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && this.isPlaylistActive()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing, not even stopping the timer, until the current-time label has been looked up.
     * When it does run, the label is left visible.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, reshuffling
     * each when turning shuffle on. The service's list is not reshuffled when sharesOrderWith
     * reports that it shares its order with the local one. The mode is stored under PLAYLIST_MODE
     * with a synchronous commit, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0) {
            this.showToast(notificationMessage);
        }

    }

    /**
     * The repeat mode goes to the service and to the local playlist and is stored under
     * REPEAT_MODE with a synchronous commit. A non-empty message is shown as a toast; menu choices
     * pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0) {
            this.showToast(notificationMessage);
        }

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }

        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current icon. The other modes reset the icon and
     * use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK end with the active
     * tint, and OFF uses the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it
     * afterwards as Audio548544_playlist.json. First, a playlist with the same key, modes and id,
     * built without resources, is published through setCurrentPlaylist. The PLAYLIST_EXPANDED
     * broadcast later installs the result and stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548544_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio548544/playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio548544_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548544_track_files);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548544_track_titles);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548544_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548544_track_types);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", "Audio548544_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Example: title "Song", artist "A", year "1999" and a shareable URI give "Song (A, 1999)
     * <uri>" inside the listening_to string. With no title, only the URI is used; with neither,
     * the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nameStr = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistStr = item.artist;
                String albumStr = item.album;
                String yearStr = item.year;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                // Details list whichever of artist, album and year are present, in that order,
                // separated by commas. Title "Song" with only album "Best" and year "2001" becomes
                // "Song (Best, 2001)". With none of them the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artistStr;
                        if (hasAlbum) {
                            details = details + ", " + albumStr;
                        }
                        if (hasYear) {
                            details = details + ", " + yearStr;
                        }
                    } else if (hasAlbum) {
                        details = details + albumStr;
                        if (hasYear) {
                            details = details + ", " + yearStr;
                        }
                    } else if (hasYear) {
                        details = details + yearStr;
                    }

                    title = details + ")";
                }

                if (item.hasUri()) {
                    // The title is non-empty here, so a shareable URI is always appended after one
                    // space.
                    nameStr = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nameStr = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nameStr = item.uri;
                }
            }
        }

        return nameStr.length() > 0 ? this.getString(R.string.listening_to, nameStr) : "";
    }

    /**
     * Both time labels are found lazily and cached. If a label view is absent, the text is not
     * set.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Turns a RingtoneManager type into a readable name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(nameId);
    }

    /**
     * Returns "audio_event".
     */
    private static String broadcastEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time with this activity as
     * context and both listeners, and restores the saved scroll row. With a bound service it then
     * starts autoPlayTrack, or track 0 for a pending reload. That happens when isStopped() ||
     * (isPaused() && !isSame) holds, that is, when the service is stopped or paused on a different
     * playlist. autoPlayTrack is used up even when nothing is played.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548544));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isSame;
                if (this.autoPlayTrack >= 0) {
                    isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no autoplay and no reload there is nothing to start, and reloadPending
                    // stays false.
                    if (!this.reloadPending) {
                        return;
                    }

                    isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrackAt(0);
                    }
                }

                this.reloadPending = false;
            }

        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track position.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Requires a bound service and a non-null new playlist. If the service holds no playlist,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureReady();
                // If the service's playlist isIdenticalTo the activity's, no index mapping is
                // needed. If isSamePlaylist does not match, the service is on something else, and
                // nothing is handed over.
                if (!current.isIdenticalTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the track the service
                    // is playing. Otherwise that track is looked up in the new playlist, first as
                    // an item and then by URI. For example, if index 3 holds another track and the
                    // playing track sits at 5 in the new list, the result is 5. An index that is
                    // not found or is invalid leaves the new playlist's own index.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's local path.
     */
    private boolean hasCachedFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Completes a lookup, with or without stream info. It clears the loading state at once, then
     * on the main thread removes the progress dialog, fills the fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio548544.this.removeDialog(3);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as having no info. With info, the title becomes the track title, two
                    // line separators and the station name. The stream text lists status, current
                    // and unique listeners, peak, maximum and bitrate on separate lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getName().length() > 0) {
                            Audio548544.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getName();
                        } else {
                            Audio548544.this.trackInfoTitle = audioItem.title;
                        }

                        shoutcastText = Audio548544.this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio548544.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator
                                + Audio548544.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator
                                + Audio548544.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator
                                + Audio548544.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        Audio548544.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    Audio548544.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so their sections stay hidden.
                    Audio548544.this.trackInfoArtist = "";
                    Audio548544.this.trackInfoAlbum = "";
                    Audio548544.this.trackInfoYear = "";
                    Audio548544.this.trackInfoDescription = audioItem.description;
                    Audio548544.this.trackInfoScrollY = 0;
                    Audio548544.this.showingTrackInfo = true;
                    Audio548544.this.showDialog(2);
                    // The result is unused; the lastBadHtml entry stays as recorded by
                    // TrackInfoLoadListener.onError.
                    Audio548544.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }

    }

    /**
     * Returns false for a null URL, so a live item without one goes straight to empty info.
     * Otherwise it returns true unless the URL equals lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean isNotBad = false;
        if (url != null) {
            isNotBad = url.equals(this.lastBadHtml) ? false : true;
        }

        return isNotBad;
    }

    /**
     * The stored preference comes first. loadRepeatPref defaults to OFF whenever preferences are
     * available, so the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatPref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShufflePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The mode preferences live in this named file. The scroll position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614087.app990880.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (for example an
     * empty list). It also stores the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Asks the manager to load Audio548544_playlist.json, no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.action.LOAD", null, this, Audio548544_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", "Audio548544_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the spinner on the refresh item if it exists. Otherwise refreshSpinning stays true so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.audio_refresh_progress);
            pending = false;
        }

        this.refreshSpinning = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.refreshSpinning = false;
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent starts the
     * manager for Audio548544_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.action.SAVE", null, this, Audio548544_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", "Audio548544_playlist.json");
        Audio548544_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A color of -1 takes the primary text color of the toolbar theme when one is set, and
     * otherwise keeps the current activeColor. inactiveColor starts as activeColor and is replaced
     * by the theme's secondary text color when a theme exists. Transport buttons, title and times
     * get the active tint. Shuffle and repeat start with the inactive tint until their indicators
     * are redrawn.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeContext(this, toolbarThemeId), this.activeColor);
        }

        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Runs off the main thread. It aligns cache states with connectivity and playback: persisted
     * or downloaded files stay persisted only while storage is available and the file exists, queued
     * items start when downloads are allowed, and playing or streaming marks move to the item really playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio548544 activity;

        /**
         * Walks the playlist and returns whether any cache state changed. isCancelled is checked
         * before each item, so onStop's cancel(true) ends the walk early. With a bound audio
         * service it also starts queued downloads and moves the playing marks; without one it only
         * reconciles the persisted and downloaded flags.
         */
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so no row matches.
                    AudioItem currentAudioItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentAudioItem);
                            if (this.activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                                // A persisted item loses the flag when storage is unavailable or
                                // its file is absent. A DOWNLOADED item becomes persisted if its
                                // file is present and drops to NONE if not.
                                if (cacheItem.persisted) {
                                    if (!(storageAvailable && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemPersisted(itemUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPersisted(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                // itemState is the value read before the updates above, so an item
                                // just reset to NONE is not reconsidered here.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. An
                                // item still marked PLAYING or STREAMING that is not the service's
                                // current track becomes STOPPED.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state it is left
                            // unchanged. For example, a streamed track that was STOPPED becomes
                            // STREAMING.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(itemUri, newState);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the persisted and downloaded flags are
                    // reconciled, using the same rules as above.
                    int itemCount = this.activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.persisted) {
                                    if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemPersisted(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPersisted(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return hasChanges;
        }

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService. onReceive compares the action
     * but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app990880.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies playback broadcasts into the controls, but only while isPlaylistActive. Broadcasts
     * from a service on another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio548544.this.isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or on an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Stopped resets time and buttons and blanks a real title. Playing runs a full
                    // updateSeekBar, which also restarts position polling. Paused shows play and
                    // starts blinking.
                    case Preparing:
                        if (Audio548544.this.audioService != null) {
                            Audio548544.this.setTrackTitle(Audio548544.this.audioService.getCurrentTitle());
                        }

                        Audio548544.this.updatePlayPauseButtons(true);
                        Audio548544.this.stopBlinking();
                        if (Audio548544.this.seekBar != null) {
                            Audio548544.this.seekBar.setProgress(0);
                        }

                        Audio548544.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio548544.this.seekBar == null) {
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again here.
                            Audio548544.this.seekBar = Audio548544.this.findViewById(R.id.seekbar);
                        }

                        if (Audio548544.this.seekBar != null) {
                            Audio548544.this.seekBar.setProgress(0);
                        }

                        Audio548544.this.setCurrentTimeText("0:00");
                        Audio548544.this.updatePlayPauseButtons(false);
                        Audio548544.this.stopBlinking();
                        if (Audio548544.this.statusText != null && !Audio548544.this.statusText.equals(Audio548544.this.getString(R.string.no_track))) {
                            Audio548544.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio548544.this.updateSeekBar();
                        Audio548544.this.updatePlayPauseButtons(true);
                        Audio548544.this.stopBlinking();
                        break;
                    case Paused:
                        Audio548544.this.updatePlayPauseButtons(false);
                        Audio548544.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = Audio548544.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio548544.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev614087.app990880.extra.SEEK_POSITION", 0);
                    Audio548544.this.seekBar.setProgress(position);
                    Audio548544.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.NOW_PLAYING_TEXT");
                // Empty or absent text shows no_track. Non-empty text is blanked while the service
                // is stopped and the title already shows something other than no_track. For
                // example, a title update that arrives after stop leaves the title empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio548544.this.audioService != null && Audio548544.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio548544.this.statusText != null && !Audio548544.this.statusText.equals(Audio548544.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio548544.this.getString(R.string.no_track);
                }

                Audio548544.this.setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED takes no action. ERROR shows its message in the title line when one is
            // present.
            if (!"com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev614087.app990880.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio548544.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is computed before the playlist is replaced, so it compares the
                // service's playlist with the old one. It is true when the service has no playlist
                // or the same one.
                boolean syncService = Audio548544.this.audioService != null && (Audio548544.this.audioService.getPlaylist() == null || Audio548544.this.audioService.getPlaylist().isSamePlaylist(Audio548544.this.playlist));
                Playlist.RepeatMode repeatMode = Audio548544.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio548544.this.getShuffleMode();
                // The loaded playlist takes the stored repeat and shuffle modes, is synced with
                // the service, shown and saved again. When syncService holds, it is also handed to
                // the service. A null result changes nothing.
                Playlist loaded = Audio548544_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio548544.this.playlist = loaded;
                    Audio548544.this.playlist.repeatMode = repeatMode;
                    Audio548544.this.playlist.shuffleMode = shuffleMode;
                    Audio548544.this.syncPlaylistWithService(Audio548544.this.playlist);
                    Audio548544.this.refreshList();
                    Audio548544.this.updateShuffleIndicator(Audio548544.this.getShuffleMode());
                    Audio548544.this.updateRepeatIndicator(Audio548544.this.getRepeatMode());
                    Audio548544.this.savePlaylist();
                    if (syncService) {
                        Audio548544.this.audioService.setPlaylist(Audio548544.this.playlist);
                        Audio548544.this.audioService.startPosition = 0;
                    }

                    Audio548544.this.updateSeekBar();
                    if (Audio548544.this.audioService != null && Audio548544.this.isPlaylistActive() && Audio548544.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio548544.this.startBlinking();
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so one is built by expansion.
            if ("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio548544.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, without the save: the expand request set
                // SAVE_AFTER_EXPANDING. The spinner stops even when no playlist came back.
                boolean syncService = Audio548544.this.audioService != null && (Audio548544.this.audioService.getPlaylist() == null || Audio548544.this.audioService.getPlaylist().isSamePlaylist(Audio548544.this.playlist));
                Playlist.RepeatMode repeatMode = Audio548544.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio548544.this.getShuffleMode();
                Playlist expanded = Audio548544_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio548544.this.playlist = expanded;
                    Audio548544.this.playlist.repeatMode = repeatMode;
                    Audio548544.this.playlist.shuffleMode = shuffleMode;
                    Audio548544.this.syncPlaylistWithService(Audio548544.this.playlist);
                    Audio548544.this.refreshList();
                    Audio548544.this.updateShuffleIndicator(Audio548544.this.getShuffleMode());
                    Audio548544.this.updateRepeatIndicator(Audio548544.this.getRepeatMode());
                    if (syncService) {
                        Audio548544.this.audioService.setPlaylist(Audio548544.this.playlist);
                        Audio548544.this.audioService.startPosition = 0;
                    }
                }

                Audio548544.this.stopRefreshAnimation();
                return;
            }

            // ERROR carries a PlaylistStatus name in STATUS. Only ERROR_EXPANDING stops the
            // spinner, and valueOf throws on an unknown name. PLAYLIST_SAVED needs no action.
            if (!"com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev614087.app990880.Audio548544.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio548544.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
