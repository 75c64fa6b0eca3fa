/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * keeping play controls, seek bar, title and list rows in step with the service's state. onStart
 * binds the service and registers local broadcast receivers for player state, ringtone results and
 * playlist-manager results, and onStop unbinds and unregisters them. The playlist is either built
 * at once from resource arrays or loaded and expanded by Audio548427_PlaylistManager; intents
 * start that work, and the result comes back through the manager's static current playlist plus a
 * broadcast. Shuffle and repeat modes are stored in SharedPreferences and copied into both the
 * local playlist and the service's playlist. Long-pressing a row offers ringtone, notification and
 * alarm setting after permission checks, sharing, and a track-info dialog filled by background
 * metadata tasks.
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

public class Audio548427 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cache file selected on AudioCacheService as soon as the cache connection comes up; the older
     * per-screen file is then merged into it.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Stored playlist file named in every load, save and expand intent, so all three manager
     * actions work on the same file.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio548427_playlist.json";
    /**
     * Key given to both playlist builders, so a playlist built from resources and one expanded by
     * the manager carry the same key.
     */
    private static final String PLAYLIST_KEY = "Audio548427/playlist_0";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Multiplied by 60 and 24 wherever it is used, giving 60000 * 60 * 24 = 86,400,000 ms, one
     * day, as the maximum playlist age passed to loadPlaylist.
     */
    private static final long SIXTY_SECONDS = 60000;
    /**
     * Named preference file that holds the shuffle and repeat modes; the list scroll position goes
     * to the activity's own getPreferences file instead.
     */
    private static final String SHARED_PREF_FILE = "com.mivorio.dev614087.app990880.AudioActivity";
    /**
     * Holds the ShuffleMode constant name; loadShufflePref turns it back into the enum with
     * valueOf, so only names of existing constants may be stored here.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Bundle keys for the track-info dialog state, written in onSaveInstanceState and read back in
     * onCreate so the dialog can be shown again after recreation.
     */
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_PENDING_KEY = "GettingTrackInfo";
    private static final String HTML_DATA_KEY = "LastBad7Html";

    /**
     * Request code for the system write-settings screen; onActivityResult looks for it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These codes serve three roles: argument to handleWritePermission, value kept in
     * pendingPermissionType, and permission request code that onRequestPermissionsResult maps back
     * to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. Each menu entry's item id carries the playlist index, so
     * onContextItemSelected switches on the group and reads the row from the item id.
     */
    private static final int PLAYLIST_ITEM_RINGTONE = 1;
    private static final int PLAYLIST_ITEM_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_ITEM_ALARM_SOUND = 3;
    private static final int PLAYLIST_ITEM_SHARE = 4;
    private static final int PLAYLIST_ITEM_TRACK_INFO = 6;
    private static final int PLAYLIST_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int PLAYLIST_ITEM_DOWNLOAD = 12;
    private static final int PLAYLIST_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_ITEM_PLAY = 14;
    private static final int PLAYLIST_ITEM_ENQUEUE = 15;
    private static final int PLAYLIST_ITEM_PAUSE = 16;
    private static final int PLAYLIST_ITEM_STOP = 17;
    private static final int PLAYLIST_ITEM_RESET_PROGRESS = 18;
    private static final int PLAYLIST_ITEM_DELETE = 19;

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether to overwrite the title, and is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Set from the binder when the playback connection comes up and cleared in onDestroy; nearly
     * every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2). fillTrackInfo writes these fields, onPrepareDialog
     * copies them into the views, and they are saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for dialog 3. While it is non-null, onSaveInstanceState
     * stores it and onCreate treats the track-info dialog as being restored.
     */
    AudioItem pendingTrackItem;
    AudioMetadataTaskBase metadataTask;
    /**
     * Compared with a live item's uri by hasNewHtml and saved across recreation; volatile makes a
     * write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be loaded or expanded by the playlist manager instead of being
     * built from resources; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action cached from the options menu so the progress action view can be swapped in
     * and out later; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh spinner once the menu exists"; onCreateOptionsMenu reads it when
     * refreshMenuItem becomes available.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheItemService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId = -1;
    /**
     * -1 means no request in progress. Type and row are stored before asking for a permission so
     * the asynchronous callbacks know what to finish.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the old one.
     */
    private Toast trackToast = null;
    /**
     * Default tint for the controls until applyThemeColors replaces it with a theme or toolbar
     * colour.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int shuffleRepeatTintColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set before bindService so
     * onStart does not bind twice while a bind is in flight. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the same thread as the activity's UI
     * code.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start from the "AutoPlayTrack" intent extra; -1 means none. It is cleared once used
     * so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it refreshes the UI, then decides whose
     * playlist wins: if the service already holds a non-empty playlist that is the same as ours,
     * we adopt the service's instance; otherwise the service gets ours. Finally any requested
     * auto-play runs.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so on first connect it already shows
            // the service's position and title if the service is playing our playlist.
            updatePlayerUi();

            // A paused track of our playlist makes the current time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Make sure we have a playlist to play
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: returning to this screen while the same list plays gives a non-empty,
                // same playlist, so we take the service's object, which keeps its current index
                // and shuffle order, and point the adapter at it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position reset and auto-play turned off so handing over the
                        // playlist does not itself start playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so ours is handed over without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit row from the intent takes priority over the generic auto-play
                // request; both flags are cleared so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. selectFile runs before mergeAndDeleteFile so the entries of
     * the named old file are merged into the newly selected cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile(AUDIO_CACHE_FILE_NAME);
            audioCacheService.mergeAndDeleteFile("Audio548427_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropped with the flag so nothing keeps using the disconnected cache service.
            cacheItemService = null;
        }
    };

    /**
     * Each tick toggles the current-time view; start and stop come from startBlinking and
     * stopBlinking. Before the view has been looked up, ticks do nothing.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once a second and reposts itself only while the service
     * reports playing, so the chain ends on its own when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar is still set with it,
                    // which a SeekBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text as "title (artist, album, year) url", leaving out empty parts and
     * their separators. For example, title "Song", year "1999" and no artist or album gives "Song
     * (1999)", followed by the url if the item has one. With no title, only the url is used. With
     * neither, the text is empty.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String itemDescription = "";

        if (selectedItem != null) {
            String selectedTitle = selectedItem.title;

            if (selectedTitle != null && selectedTitle.length() > 0) {
                String selectedArtist = selectedItem.artist;
                String selectedAlbum = selectedItem.album;
                String selectedYear = selectedItem.year;

                boolean hasArtist = selectedArtist != null && selectedArtist.length() > 0;
                boolean hasAlbum = selectedAlbum != null && selectedAlbum.length() > 0;
                boolean hasYear = selectedYear != null && selectedYear.length() > 0;

                itemDescription = selectedTitle;

                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";

                    if (hasArtist) {
                        itemDescription += selectedArtist;

                        if (hasAlbum) {
                            itemDescription += ", " + selectedAlbum;
                        }

                        if (hasYear) {
                            itemDescription += ", " + selectedYear;
                        }
                    } else if (hasAlbum) {
                        itemDescription += selectedAlbum;

                        if (hasYear) {
                            itemDescription += ", " + selectedYear;
                        }
                    } else if (hasYear) {
                        itemDescription += selectedYear;
                    }

                    itemDescription += ")";
                }

                if (selectedItem.hasUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }

                    itemDescription += selectedItem.uri;
                }
            } else {
                // Untitled item: the uri alone becomes the description, or nothing when it is
                // empty too.
                String selectedUrl = selectedItem.uri;

                if (selectedUrl != null && selectedUrl.length() > 0) {
                    itemDescription = selectedItem.uri;
                }
            }
        }

        // Non-empty text is placed into the listening_to string; an empty result stays empty so
        // callers can substitute the app name.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Finishes a ringtone, notification or alarm request once storage permission is granted. Type
     * and row are stored first; without the permission it either shows a rationale dialog or asks
     * straight away, using the type as request code, and onRequestPermissionsResult completes the
     * job. With the permission it sets the sound at once and clears the pending state.
     */
    private void handleWritePermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionPosition = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system wants an explanation first; OK requests the permission, while Cancel
                // or dismissing the dialog drops the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType holds the same ringtoneType set at
                                        // the top of the method, so the request code matches one
                                        // of the REQUEST_SET_ codes.
                                        ActivityCompat.requestPermissions(Audio548427.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // Maps the request code to a RingtoneManager type; an unknown code sets nothing but still
        // clears the pending state below.
        switch (ringtoneType) {
            case REQUEST_SET_RINGTONE:
                setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the maximum age in
     * milliseconds. onCreate passes one day, or 0 when the track-info dialog is being restored,
     * and onRestart passes one day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.action.LOAD",
                null, this, Audio548427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Sets the dialog fields from the item plus optional Shoutcast info. Artist, album and year
     * are set to empty strings, so onPrepareDialog hides those sections for any dialog filled
     * here.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        // Compared by reference with ShoutcastInfo.empty(), the value this class passes when no
        // station info is available, so that value is handled like null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty station name is added under the track title after a blank line;
            // otherwise the title stands alone.
            trackInfoTitle = info.getName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getName()
                    : item.title;

            // Builds five lines: online or offline status (online != 0), current and unique
            // listeners, peak listeners, max listeners and bitrate, each from its own format
            // string.
            shoutcastText = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with fetched metadata. It clears the task and pending item first, so saved state no
     * longer restores the progress dialog, then posts the swap from progress dialog 3 to info
     * dialog 2 to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    // A freshly fetched dialog starts scrolled to the top; only a restored dialog
                    // gets a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer shuffle/repeat tint; SHUFFLE keeps the
     * current drawable and uses the full toolbar icon colour, so brightness marks the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int tint;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = shuffleRepeatTintColor;
                    break;

                case SHUFFLE:
                    tint = toolbarIconColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(shuffleRepeatTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator, the stored preference and an optional toast. Passing a null or empty message
     * shows no toast, which the options-menu path uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist originalPlaylist = null;

        if (audioService != null) {
            originalPlaylist = audioService.getPlaylist();
        }

        if (originalPlaylist != null) {
            originalPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is not shuffled again when sharesOrderWith reports it
                // shares order with the local one, which was shuffled above; with no local
                // playlist it is always shuffled.
                boolean needShuffle = true;

                if (playlist != null) {
                    needShuffle = !originalPlaylist.sharesOrderWith(playlist);
                }

                if (needShuffle) {
                    originalPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences.Editor editor = getPrefsEditor();

        if (editor != null) {
            editor.putString(SHUFFLE_MODE_PREF, mode.name());

            // commit writes synchronously, so getShuffleMode called right afterwards reads the new
            // value.
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF: plain repeat icon with the dimmer tint. ONE_TRACK: repeat-one icon in the full colour.
     * ALL_TRACKS: plain repeat icon in the full colour. The final setColorFilter sets the tint
     * used for the chosen mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int tint;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    tint = shuffleRepeatTintColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    tint = toolbarIconColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = toolbarIconColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(shuffleRepeatTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, then the local playlist, indicator and preference,
     * with an optional toast; a null message shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences.Editor editor = getPrefsEditor();

        if (editor != null) {
            editor.putString(REPEAT_MODE_PREF, mode.name());

            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that switches on which; the cancel listener covers Back or
     * tapping outside, where neither button fires.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener btnListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, btnListener)
                .setNegativeButton(android.R.string.cancel, btnListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The play state is ANDed with isCurrentPlaylistPlaying, so while the service plays some other
     * playlist this screen shows Play. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is not connected or the name is null or empty; otherwise
     * checks the file at the service's local path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml; when lastBadHtml is null every non-null
     * url counts as new. Dialog 3 uses it to decide whether to fetch Shoutcast info for a live
     * item.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * WRITE_SETTINGS cannot be granted through a runtime permission request, so after confirmation
     * the user is sent to the system screen for this package. onActivityResult with
     * WRITE_SETTINGS_REQUEST_CODE then continues with the stored type and row.
     */
    private void handleSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionPosition = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app990880"));

                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its current track. If the service
     * holds a different playlist, it returns without touching the service. Otherwise the current
     * track is found again in the loaded list and its playback state copied across.
     */
    private void syncWithServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureReady();

                // When the service already holds our very playlist object the index is valid as
                // is; a different object needs its current track located in the new list.
                if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.currentIndex();

                    // The indices are out of sync, get the index by the item itself or its url
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves loaded's current index unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }

                loaded.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service has no playlist yet; then loaded is handed over
            // without index or state changes.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise shows it through the single reused toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (trackToast == null) {
                trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (trackToast != null) {
                trackToast.setText(text);

                trackToast.show();
            }
        }
    }

    /**
     * An iconColor of -1 means "use the toolbar theme's primary text colour"; anything else is
     * used directly. The shuffle/repeat tint starts equal to it and becomes the theme's secondary
     * text colour when a toolbar theme exists.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                toolbarIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeContext(this, theme));
            }
        } else {
            toolbarIconColor = iconColor;
        }

        shuffleRepeatTintColor = toolbarIconColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            shuffleRepeatTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeContext(this, theme),
                    toolbarIconColor);
        }

        ImageView play = findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarIconColor);
        }

        ImageView prev = findViewById(R.id.prev);

        if (prev != null) {
            prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);

        if (next != null) {
            next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the secondary tint here without regard to the current modes;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tints.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setColorFilter(shuffleRepeatTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setColorFilter(shuffleRepeatTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, item not live, and, for
     * TYPE_RINGTONE only, a phone radio. The first failure shows a long toast; passing all hands
     * item, folder and type to SetRingtoneService, whose result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = null;

                if (playlist.isValidIndex(index)) {
                    playlistItem = playlist.getItem(index);
                }

                if (playlistItem != null) {
                    if (!playlistItem.type.isLive()) {
                        // Example: a device reporting PHONE_TYPE_NONE can still set notification
                        // and alarm sounds, but a ringtone request gets the
                        // unable_to_set_ringtone_on_wifi message.
                        if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_ITEM",
                                    playlistItem);
                            intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row: moves the local cursor, looks the item up through the adapter, gives the
     * service our playlist and starts its play action with TRACK_INDEX. Nothing happens when the
     * adapter has no item there or the service is not connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackObject = null;

        if (adapter != null) {
            trackObject = adapter.getItem(index);
        }

        if (trackObject != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes updatePlayerUi take the title from the service
            // for the new track.
            trackTitleView = null;

            // When not bound yet, binds with the same intent and returns; the connection callback
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the localized name for RingtoneManager.TYPE_RINGTONE, TYPE_ALARM or
     * TYPE_NOTIFICATION and throws IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * statusText is recorded before the view lookup, so comparisons and saved state see the text
     * even before the controls exist.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A playlist carrying key, id and current modes is published as the manager's
     * current playlist before the service is started. The answer arrives as PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner runs until then.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548427_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio548427_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548427_track_files);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548427_track_titles);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548427_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548427_track_types);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved row. A requested auto-play then runs only if the service is stopped, or paused on
     * a different playlist, so a track that is playing or paused on our own list is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio548427));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit row is consumed even when it was not played, so it does not fire on
                // a later refresh.
                autoPlayTrack = -1;
            } else {
                // No auto-play requested: return without touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when getPrefs gives null, so callers check the editor before use.
     */
    private SharedPreferences.Editor getPrefsEditor() {
        SharedPreferences sharedPreferences = getPrefs();
        SharedPreferences.Editor editor = null;

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
        }

        return editor;
    }

    /**
     * The stored preference wins. loadRepeatPref returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the stored preference (SEQUENTIAL when unset), then the
     * playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant, so only mode.name() values may be written under this key.
            result = Playlist.RepeatMode.valueOf(modeString);
        }

        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeString = prefs.getString(SHUFFLE_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(modeString);
        }

        return result;
    }

    /**
     * Reads "listIndex" from the activity's own preference file, defaulting to row 0, and scrolls
     * the list there.
     */
    private void restoreListPosition() {
        // Restore last position in the media list from where it was previously.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        if (sharedPref != null) {
            int savedPosition = sharedPref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with playback
     * state and current track. restoreListPosition reads only listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True when the service's playlist is the same as ours, whether it is playing, paused or
     * stopped; it does not look at the playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * telephony service counts as having a radio.
     */
    private boolean hasCellularRadio() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner is shown now and nothing is pending; without it
     * refreshInProgress is set, and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void startRefreshIndicator() {
        boolean needStart = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
            needStart = false;
        }

        refreshInProgress = needStart;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again and fills every control from the service when it holds our
     * playlist, otherwise resets them to the no-track state. It is safe to call repeatedly and
     * runs on connect, on start, on the Playing state and after loads.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no view is cached or the current text is
                    // empty of meaning (null or no_track), so a title set from a now-playing
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);

                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress chain; progressRunnable keeps
                        // reposting only while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Moves from the user seek the service only while our playlist is loaded there;
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Rows are redrawn so they no longer show the service's state as theirs.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the local playlist as the manager's current playlist, then asks the manager to
     * write it to the playlist file; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.action.SAVE",
                null, this, Audio548427_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);

        Audio548427_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing before the current-time view is cached; otherwise stops blinking and leaves the
     * label visible, not in the invisible phase.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action constant as group id and the playlist index as item id, which
     * onContextItemSelected decodes. Invalid rows get no menu entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            // Set the header title of the menu.  The menu can get pretty long
            // so having a title helps to tell the user what it's operating on.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(PLAYLIST_ITEM_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAsRingtoneType.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(PLAYLIST_ITEM_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(PLAYLIST_ITEM_NOTIFICATION_SOUND, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(PLAYLIST_ITEM_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(PLAYLIST_ITEM_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen. If writing is now allowed and a request is
     * pending, the storage-permission step continues with the same type and row; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    handleWritePermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and plays its current
     * index (0 without a playlist). Pause and stop go to the service. Prev and next go to the
     * service when it holds our list, otherwise they move the local cursor and redraw the rows.
     * The indicators toggle shuffle or cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX",
                            (playlist != null ? playlist.currentIndex() : 0));
                    intent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    // audioService is non-null here because isCurrentPlaylistPlaying returned
                    // true.
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local cursor moves; nothing plays until Play is pressed.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (repeatMode) {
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
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu; -1 means the item is not
     * one of ours and goes to the superclass, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case PLAYLIST_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Storing the item before showDialog(3) matters: onPrepareDialog reads
                        // pendingTrackItem to start the metadata fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case PLAYLIST_ITEM_RINGTONE:
                if (ringtoneEnabled) {
                    // Settings write access is checked first; without it the user is sent to the
                    // system screen, and the storage permission is handled after return.
                    if (canWriteSettings()) {
                        handleWritePermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        handleSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case PLAYLIST_ITEM_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleWritePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        handleSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case PLAYLIST_ITEM_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleWritePermission(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        handleSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;

            case PLAYLIST_ITEM_SHARE:
                if (shareEnabled) {
                    String itemDescription = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            itemDescription = buildNowPlayingText(audioItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // null means an error toast was already shown and nothing is shared; empty
                    // means no usable item text, so the app name is used instead.
                    if (itemDescription != null) {
                        if (itemDescription.length() == 0) {
                            itemDescription = getString(R.string.listening_to,
                                    ActivityUtils.getAppName(this, appNameId));
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);

                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the item and plays it when done. A PLAY intent for AudioService, carrying
            // row, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist file, is wrapped in a PendingIntent and given to the cache service as the
            // auto-play action.
            case PLAYLIST_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Fresh request codes keep these PendingIntents from matching ones already
                        // issued, since PendingIntent matching ignores extras and would otherwise
                        // reuse an older one.
                        int requestCode = IdGenerator.nextId();

                        Playlist downloadedPlaylist = playlist;
                        String downloadedTitle = audioItem.title;

                        Intent receiverIntent = new Intent("com.mivorio.dev614087.app990880.audio.action.PLAY",
                                null, this, AudioService.class);
                        receiverIntent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", index);
                        receiverIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);

                        if (downloadedPlaylist != null) {
                            receiverIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_ID",
                                    downloadedPlaylist.id);
                        }

                        receiverIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548427_PlaylistManager.getPrefix());

                        if (downloadedTitle != null && !downloadedTitle.isEmpty()) {
                            receiverIntent.putExtra("com.mivorio.dev614087.app990880.extra.TITLE", downloadedTitle);
                        }

                        Intent loadIntent = Audio548427_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);

                        receiverIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        final PendingIntent autoStart = PendingIntent.getService(this, requestCode,
                                receiverIntent, 0);

                        if (autoStart != null) {
                            // A connected cache service takes the call directly; otherwise a
                            // DOWNLOAD intent with the same uri and auto-play PendingIntent starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoStart);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT",
                                        autoStart);

                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case PLAYLIST_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only downloadable, non-live items are fetched, directly through the
                    // connected cache service or by a DOWNLOAD intent with auto-play off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case PLAYLIST_ITEM_CANCEL_DOWNLOAD:
                // Cancelling needs the connected cache service; without it the request is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAYLIST_ITEM_PLAY:
            case PLAYLIST_ITEM_ENQUEUE:
                playTrackAt(index);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case PLAYLIST_ITEM_PAUSE:
                // Only honor the request for a playable track of the currently-loaded playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case PLAYLIST_ITEM_STOP:
                // Only honor the request for a playable track of the currently-loaded playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case PLAYLIST_ITEM_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;

                    // For the row currently loaded in the service, playback is also sought to 0;
                    // for other rows only the stored progress is reset, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.uriAt(index), 0);
                        }

                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.uriAt(index), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case PLAYLIST_ITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Without a connected cache service the delete goes through a DELETE
                        // intent to start it.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev614087.app990880.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true even when its checks stopped it from doing anything.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons to onClick, sets up the list and restores saved
     * state. It then gets a playlist: directly from resources, by asking the manager to load one,
     * or by waiting for a load the manager is already running. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548427_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's root, which onToolbarSwatchReady finds
            // as R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ActivityUtils.getAppNameId(this);
        }

        // Whether the track info dialog is showing or about to be shown again.
        boolean restoringTrackInfo;

        // The track-info dialog counts as being restored when it was showing or when a metadata
        // fetch was pending.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(HTML_DATA_KEY);
            pendingTrackItem = savedInstanceState.getParcelable(TRACK_INFO_PENDING_KEY);

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);

            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only one load or expand runs at a time; when the manager is already busy, its broadcast
        // will bring the playlist.
        if (!Audio548427_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548427_track_types, R.array.Audio548427_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh start accepts a stored playlist up to one day old (86,400,000 ms);
                // restoring the track-info dialog passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? SIXTY_SECONDS * 60 * 24 : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio548427_track_files,
                        R.array.Audio548427_track_titles,
                        R.array.Audio548427_track_descriptions,
                        R.array.Audio548427_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the flags came from the bundle; on a fresh start they are computed
            // here, and the refresh action shows only for expandable lists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548427_track_types, R.array.Audio548427_track_files);
            }

            // An expand already running shows the spinner until its broadcast arrives.
            if (Audio548427_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog that, on cancel, stops the running metadata task and is removed so it is
     * rebuilt fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an action on the toolbar with its icon when enabled, and removed from
        // the menu otherwise.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer and any metadata fetch before the activity goes away, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        blinkHandler.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode selectedMode;
        Playlist.RepeatMode selectedRepeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            // The list position is saved first so the rebuilt list reopens at the same row.
            case R.id.refresh:
                saveListState();
                loadExpandedPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat menu entries act only when a playlist exists.
                if (playlist != null) {
                    selectedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(selectedRepeatMode, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    selectedRepeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(selectedRepeatMode, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    selectedRepeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(selectedRepeatMode, null);

                    result = true;
                }
                break;

            case R.id.share:
                String itemDescription = "";

                // A track in the service is shared by its current title (unless it is no_track)
                // and uri; otherwise the local playlist's current item is described with
                // buildNowPlayingText. With neither, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        itemDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUri()) {
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }

                        itemDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    itemDescription = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (itemDescription.length() == 0) {
                    itemDescription = getString(R.string.listening_to,
                            ActivityUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);

                startActivity(shareIntent);

                result = true;
                break;

            // The shuffle entries leave result false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_off:
                selectedMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(selectedMode, null);
                break;

            case R.id.shuffle_mode_on:
                selectedMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(selectedMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition reopens at the last visible row.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2: sets the title, falling back to track_has_no_title, then shows heading,
        // divider and text of each of artist, album, year, Shoutcast and description only when
        // that field is non-empty, and hides them otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        // Posted so the scroll runs after layout; before layout the ScrollView has
                        // no content height to scroll through.
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        ShoutcastMetadataTask.LoadCallback listener = new Audio548427_ShoutcastInfoCallback(this, trackItem);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] {trackItem.uri});
                        return;
                    }

                    // A live url equal to lastBadHtml is not fetched again; the dialog opens with
                    // title and description only.
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = trackItem;

                InfoCallback listener = new Audio548427_TrackInfoCallback(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;

                    try {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[] {trackItem.uri});
                return;
            }

            // No pending item, as when the process was recreated without one: the progress dialog
            // is removed after this prepare finishes.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int itemResId = R.id.repeat_mode_off;

                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(itemResId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored row is used because the request code only carries the sound type; a denied or
     * cancelled request sets nothing. Pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable list: an EXPANDED status triggers a fresh
     * expand, and a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio548427_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SIXTY_SECONDS * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is stored and onCreate restores 0. The pending item is stored only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_PENDING_KEY, pendingTrackItem);
        }

        outState.putString(HTML_DATA_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless bound or binding, registers the three local receivers when
     * not already registered, and refreshes the player UI. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.mivorio.dev614087.app990880.audio.action.START",
                    null, this, AudioService.class);
            // The START action with PLAYER_TYPE 0 is only the binding intent; playback begins with
            // later play intents.
            bindIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app990880.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters the receivers and drops cached views so they are
     * looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Send playlist to be saved persistently
        if (playlistExpandable && !Audio548427_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * A swatch of -1 leaves the control bar background as it is; the controls are re-tinted with
     * the title colour either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; neither
     * leads to any visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown once the sound has been set.
            } else if ("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the stored modes, reconcile it with the service and refresh the list. NOT_LOADED falls back
     * to expanding from resources, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean override = true;

            if ("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: the service gets the new list only when
                // bound and holding no playlist or the same one as before. Example: while the
                // service plays a different screen's list, override is false and it keeps that
                // list.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    override = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio548427_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved back straight away; an expanded one is not,
                    // because the expand request already asked the manager to save.
                    savePlaylist();

                    if (override) {
                        // audioService is non-null here, since override stays true only when it
                        // was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                loadExpandedPlaylist();
                return;
            }

            if ("com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    override = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expanded = Audio548427_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (override) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshIndicator();
                return;
            }

            // PLAYLIST_SAVED needs nothing; for ERROR the STATUS extra must be a PlaylistStatus
            // name, since valueOf throws on anything else.
            if (!"com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev614087.app990880.Audio548427.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds our playlist.
     * STATE_CHANGED drives buttons, blinking and title; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any broadcast is ignored unless our playlist is the one loaded in the service.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(stateKey)) {
                    // Preparing shows the pause button straight away and resets the position,
                    // while the title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing row's state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek occurred, update the play bar progress.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app990880.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev614087.app990880.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Text arriving while the service is stopped and a
                // real title is showing blanks the title, matching the Stopped state handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED is accepted by the filter but takes no action here; ERROR shows a
            // non-null message as the title.
            if (!"com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app990880.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with files on disk and with
     * player state, then redraws the list when anything changed. Everything goes through the audio
     * reference: its playlist, cache service and playback service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio548427 audio;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = audio.playlist;
            boolean modified = false;

            if (playlist != null && audio.audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

                if (audio.audioService != null) {
                    boolean sameItem = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // sameItem is true when the service holds this playlist; otherwise the
                    // selected item is AudioItem.empty(), so no row is treated as the playing one.
                    AudioItem selectedItem = sameItem ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = audio.playlist.size();

                    // Reconcile the cache state of every track with the files on disk and the player state.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean onSelectedItem = item.matches(selectedItem);

                            if (audio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);

                                // A persisted entry stays persisted only while storage is available
                                // and its file exists.
                                if (cacheItem.persisted) {
                                    if (!(storageAvailable && audio.cacheFileExists(cacheItem.fileName))) {
                                        audio.audioCacheService.setItemPersisted(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemPersisted(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads restart only when downloads are allowed, and never
                                // for local or live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameItem || !onSelectedItem)) {
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player; a stopped player leaves it unchanged through
                            // continue.
                            if (sameItem && onSelectedItem) {
                                AudioCacheService service;
                                CacheItem.CacheState status;

                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        service = audio.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audio.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = audio.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, status);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // With no playback service only the file checks run: persisted entries lose
                    // the flag when the file or storage is gone, and downloaded ones become
                    // persisted or NONE.
                    int size = audio.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (audio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);

                                if (cacheItem.persisted) {
                                    if (storageAvailable && audio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    audio.audioCacheService.setItemPersisted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemPersisted(url, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService audioCacheService = audio.audioCacheService;
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists.
            if (!isCancelled() && result && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
