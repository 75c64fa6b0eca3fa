package com.mivorio.dev614087.app990880;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer. Commands arrive as started intents
 * (audio.action.*), bound screens call the methods directly, and every change is announced as a
 * local broadcast (broadcast.*). While a track is preparing, playing or paused the service runs
 * in the foreground with a notification that leads back to the playlist's screen.
 */
public class AudioService extends Service {
    final private static String ACTION_PLAY = "com.mivorio.dev614087.app990880.audio.action.PLAY";
    final private static String ACTION_PAUSE = "com.mivorio.dev614087.app990880.audio.action.PAUSE";
    final private static String ACTION_STOP = "com.mivorio.dev614087.app990880.audio.action.STOP";
    final private static String ACTION_NEXT = "com.mivorio.dev614087.app990880.audio.action.NEXT";
    final private static String ACTION_PREVIOUS = "com.mivorio.dev614087.app990880.audio.action.PREVIOUS";

    final private static String EXTRA_TRACK_INDEX = "com.mivorio.dev614087.app990880.extra.TRACK_INDEX";
    final private static String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app990880.extra.PLAYLIST_ID";
    final private static String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev614087.app990880.extra.PLAYLIST_LOAD_INTENT";
    final private static String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app990880.extra.PLAYER_TYPE";
    final private static String EXTRA_STATE = "com.mivorio.dev614087.app990880.extra.STATE";
    final private static String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev614087.app990880.extra.NOW_PLAYING_TEXT";
    final private static String EXTRA_SEEK_POSITION = "com.mivorio.dev614087.app990880.extra.SEEK_POSITION";
    final private static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE";

    final private static String BROADCAST_STATE_CHANGED = "com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED";
    final private static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED";
    final private static String BROADCAST_TRACK_CHANGED = "com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED";
    final private static String BROADCAST_POSITION_CHANGED = "com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED";
    final private static String BROADCAST_ERROR = "com.mivorio.dev614087.app990880.broadcast.ERROR";

    final private static String NOTIFICATION_CHANNEL = "audio_playback";
    final private static int NOTIFICATION_ID = 880001;

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /** The running service, set in onCreate and cleared in onDestroy; touched on the main thread only. */
    private static AudioService instance;
    /**
     * Runnables posted here run on the main thread, where instance is set and cleared.
     */
    final private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Position in ms inside the track where the next prepared track starts. */
    public int startPosition;

    private Playlist playlist;
    private boolean autoPlay;
    /** A PAUSE that came while the track was preparing: once prepared, it stays paused. */
    private boolean pauseWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    /** Id of the playlist a PLAY intent waits for, with the index to play once it is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores callbacks from a player that startTrack has already released and replaced.
            if (mp != player) {
                return;
            }

            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            // Reset after use, so only the first preparation after setting it seeks; later tracks
            // start at 0.
            startPosition = 0;

            // The prepared player stays unstarted; a later playIndex for the same item starts it.
            if (pauseWhenPrepared) {
                setState(PlaybackState.Paused);
            } else {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                playNextAfterCompletion();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    /**
     * Called by the playlist managers on their worker threads once a playlist file is loaded.
     */
    public static void onPlaylistLoaded(Playlist p) {
        postPlaylist(p);
    }

    /**
     * Called by the playlist managers on their worker threads once a playlist was expanded; p is
     * the playlist the expansion started from.
     */
    public static void onPlaylistExpanded(Playlist p) {
        postPlaylist(p);
    }

    private static void postPlaylist(final Playlist p) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The service may have been destroyed before this ran; the reported playlist is
                // then dropped.
                if (instance != null && p != null) {
                    instance.playPendingPlaylist(p);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android O. There, the foreground notification
        // needs this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no action.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Drops a PLAY still waiting for its playlist, so a late load does not start playback.
            pendingPlaylistId = null;
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // startTrack always rebuilds the player, even when next or previous leaves the
                // same item current.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                startTrack(playlist.getCurrentItem());
            }
        }
        // The service is not recreated after being killed, and any pending PLAY is lost.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        adoptPlaylist(p);

        // -1 plays the playlist's current item, or the first one.
        if (autoPlay) {
            playIndex(-1);
        }
    }

    public void setAutoPlay(boolean on) {
        autoPlay = on;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current title, or the uri of an untitled track (as the list rows show it); "" when there
     * is no track.
     */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getPosition() {
        // The player is queried only in Playing or Paused; otherwise -1, including while
        // Preparing.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Assets and file: uris count as local. Every other uri, rtsp: included, counts as
        // streaming.
        return currentItem != null && !currentItem.isAsset() && !currentItem.uri.startsWith("file:");
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);

            // Broadcasts the requested position, not the position the player actually reaches.
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A PLAY for another playlist than the service's waits until that playlist is loaded: the
     * intent's load PendingIntent starts the playlist manager, which reports back through
     * onPlaylistLoaded. A later PLAY or STOP replaces or drops the wait.
     */
    private void onPlayIntent(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

        // A null id or the service's own playlist plays at once; only a different id waits.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // Without a load intent, the wait stays until onPlaylistLoaded or onPlaylistExpanded
            // reports that id.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load can no longer start, so nothing is waited for.
                    pendingPlaylistId = null;
                }
            }
        } else {
            pendingPlaylistId = null;
            playIndex(index);
        }
    }

    private void playPendingPlaylist(Playlist p) {
        // A playlist with the right id but no items leaves the wait in place.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id) && p.size() > 0) {
            int index = pendingTrackIndex;

            // Cleared before playing, so a second report of the same playlist does not restart it.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;

            adoptPlaylist(p);
            playIndex(index);
        }
    }

    private void adoptPlaylist(Playlist p) {
        if (playlist != null && playlist != p) {
            // The replaced playlist is marked Stopped; the new one takes the service's current
            // state.
            playlist.playbackState = PlaybackState.Stopped;
        }

        playlist = p;

        if (p != null) {
            p.playbackState = state;
        }
    }

    /**
     * Makes item index current (-1: the current item, or the first) and plays it. A paused track
     * of the same item resumes; a track already preparing or playing goes on.
     */
    private void playIndex(int index) {
        if (playlist == null) {
            return;
        }

        if (index == -1) {
            // No current item (currentIndex() below 0) becomes index 0.
            index = Math.max(playlist.currentIndex(), 0);
        }

        // An invalid index leaves the current index unchanged, and that item plays.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = playlist.getCurrentItem();

        if (item == null) {
            return;
        }

        // Same uri and not Stopped: no restart. A PAUSE pending on a preparing track is cancelled,
        // and a paused track resumes.
        if (state != PlaybackState.Stopped && item.matches(currentItem)) {
            pauseWhenPrepared = false;
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(item);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // Stopped or already Paused: nothing to do.
            pauseWhenPrepared = true;
        }
    }

    private void playNextAfterCompletion() {
        if (playlist == null) {
            stopPlayback();
            return;
        }

        // next stays on the same item for ONE_TRACK (a replay) and on the last item when repeat
        // is off, which ends playback.
        int index = playlist.currentIndex();

        playlist.next(Playlist.AdvanceReason.COMPLETED);

        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.currentIndex() == index) {
            stopPlayback();
        } else {
            startTrack(playlist.getCurrentItem());
        }
    }

    private void startTrack(AudioItem item) {
        // The old player is released first, so its late callbacks fail the mp == player checks.
        releasePlayer();
        currentItem = item;
        pauseWhenPrepared = false;

        // A null item stops playback and the service.
        if (item == null) {
            stopPlayback();
            return;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Holds a partial wake lock while playing, so the CPU keeps running with the screen off;
        // this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());

        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset names are relative to the playlist folder. For example, folder "music" and
                // uri "a.mp3" open "music/a.mp3"; with no folder the uri is used as it is.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed even when setDataSource throws.
                    afd.close();
                }
            } else if (item.uri.startsWith("file:")) {
                // file: uris pass the plain path; http(s) and rtsp: uris pass the uri string
                // unchanged.
                player.setDataSource(Uri.parse(item.uri).getPath());
            } else {
                player.setDataSource(item.uri);
            }

            broadcast(new Intent(BROADCAST_TRACK_CHANGED));

            Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
            broadcast(textIntent);

            // Preparing is set before prepareAsync, so the foreground notification is up while the
            // source connects. Later failures arrive through errorListener.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set ends in fail(), which also stops the service.
            fail();
        }
    }

    /**
     * Stops first, so that screens clearing the title on Stopped still show the error text.
     */
    private void fail() {
        stopPlayback();

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.task_generic_error));
        broadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Bound screens keep the service alive after stopSelf until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // Every call refreshes the notification and broadcasts, even when the state is unchanged.
        state = newState;

        if (playlist != null) {
            playlist.playbackState = newState;
        }

        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Repeated calls with the same id update the shown notification in place.
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always 0 here.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getCurrentTitle())
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        if (playlist != null) {
            try {
                // playlist.id is used as the class name of the screen to open.
                Intent activityIntent = new Intent(this, Class.forName(playlist.id));
                activityIntent.putExtra("fromNotification", true);
                activityIntent.putExtra("AutoPlayTrack", -1);

                builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, 0));
            } catch (ClassNotFoundException e) {
                // No screen of that name: the notification opens nothing.
            }
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, or intents carrying it do not
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }
}
