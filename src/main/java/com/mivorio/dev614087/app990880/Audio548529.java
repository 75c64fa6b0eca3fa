/*
 * Shows a list of audio tracks, drives a bound playback service from on-screen controls, and
 * mirrors that service's state back into the UI. The activity binds the playback service in
 * onStart and unbinds it in onStop, and registers three local broadcast receivers over the same
 * span; through these receivers the service and the playlist manager update the title, seek bar,
 * play/pause buttons and list rows. The playlist either comes from a manager service, which is
 * sent load, expand and save requests as start intents and reports back through broadcasts and a
 * static holder, or is built at once from resource arrays when the list is not expandable. Shuffle
 * and repeat modes are stored in shared preferences and pushed into both the local playlist and
 * the service's copy. Context menu items start downloads, set ringtones after a chain of
 * permission steps, share text, or open a track-info dialog that a background metadata task fills.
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

public class Audio548529 extends MivorioActivity implements View.OnClickListener,
                                                                  PlaylistAdapter.ItemClickListener,
                                                                  PlaylistAdapter.ContextMenuListener
{

	/**
	 * Turns playback broadcasts from the audio service into UI updates. It is registered in
	 * onStart and unregistered in onStop, so it is live only while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react when the service plays the playlist shown here.
			if (!isPlaylistPlaying()) return;

			// The state arrives as a PlaybackState constant name; valueOf throws
			// IllegalArgumentException for a name that is not a constant and NullPointerException
			// when the extra is missing.
			if ("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: show its title and the pause button, stop any
					// paused blink, and zero the position before the first POSITION_CHANGED
					// arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getCurrentTitle());

						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// The title is blanked unless it already reads the no-track text, so that
					// placeholder is not overwritten by an empty string.
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// updateProgressUi reads duration and position again and starts the
					// once-per-second progress poller.
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// While paused the current time blinks; each of the other states calls
					// stopTimeBlink, which leaves the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Every state change redraws all rows so the list follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null until updateProgressUi or resetProgress has looked it up, and
				// the update is dropped until then.
				if (seekBar != null) {
					int position =
						intent.getIntExtra("com.mivorio.dev614087.app990880.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					intent.getStringExtra("com.mivorio.dev614087.app990880.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. Otherwise, if the
				// service is stopped while a real title is still shown, the title is blanked,
				// matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {

					// The service is stopped but the track title was not cleared yet.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are already reflected by the other broadcasts.
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a null message leaves the title unchanged.
				String message = intent
					.getStringExtra("com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles result broadcasts from the playlist manager service, which savePlaylist,
	 * loadPlaylist and expandPlaylist start with intents.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// statusMatch is computed before playlist is replaced, so it compares the service's
			// list with the old local list; a service that holds no list counts as a match.
			if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See if we have a running service and the playlists currently
				// match, so the service can be pointed at the new list.
				boolean statusMatch =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the swap because getShuffleMode and getRepeatMode fall
				// back to the current playlist's fields when there are no preferences; the new
				// list then takes over the modes already in effect.
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				// The manager hands its result over through a static holder, not through intent
				// extras; a null result leaves the current list in place.
				Playlist newPlaylist = Audio548529_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// Moves the new list's current index and playback state to match the service
					// before the adapter and indicators are refreshed.
					syncPlaylistWithService(playlist);

					refreshList();
					updateModeIndicators();
					// Writes the loaded list back through the manager; savePlaylist first puts it
					// into the same static holder.
					savePlaylist();

					// Hands the list to the service again and sets startPosition to 0, as every
					// other hand-over in this activity does.
					if (statusMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateProgressUi();

					// Restarts the blinking time label for a service that is paused on this list
					// after the swap.
					if (audioService != null && isPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so the list is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See if we have a running service and the playlists currently
				// match.
				boolean statusMatch =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				Playlist newPlaylist = Audio548529_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncPlaylistWithService(playlist);

					refreshList();
					updateModeIndicators();

					if (statusMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here.
			}
			else if ("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING needs action,
				// which is stopping the spinner that expandPlaylist started. A name that is not a
				// constant makes valueOf throw.
				String status =
					intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio548529_activity_title);
	}

	@Override
    public String[] getParentClassNamesArray()
	{
		// Class names of the parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int fg)
	{
		// A bg of -1 means there is no swatch colour, so the controls bar keeps its colour; when
		// fg is also -1, applyThemeColors takes its colours from the toolbar theme.
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout layout =
				findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(fg);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the music-control buttons. Play, pause and stop are sent to the service as start
	 * intents using the service's own action names, so these three do nothing before the service
	 * is connected.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		// Play hands the current playlist to the service and asks it to play the playlist's
		// current index, or index 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX",
						playlist != null ? playlist.currentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
				startService(playIntent);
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
			// When the service is playing this list, prev and next go through the service;
			// otherwise they only move the local playlist's current index and redraw the list,
			// without starting playback.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Toggles shuffle; any mode other than SEQUENTIAL counts as on and is switched back to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu adds each item with the action as group id and the track index
		// as item id, so the index is read from getItemId; an id of -1 is no track and goes to the
		// superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the track and opens the progress dialog; onPrepareDialog for that dialog then
		// starts the metadata lookup.
		if (groupId == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					pendingTrackItem = track;
					showDialog(DIALOG_AUDIO_METADATA);
				}
			}
			return true;
		}

		Intent intent = null;
		boolean progressReset = false;

		switch(groupId) {
			// Ringtone, notification and alarm share one chain: write-settings access first
			// (checked from API 23), then storage permission, then setRingtoneFromTrack. Each step
			// records the type and index in pendingRequestType and pendingTrackIndex so the chain
			// can resume after a system dialog or settings page.
			case CONTEXT_MENU_RINGTONE:
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(
							CONTEXT_MENU_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(
							CONTEXT_MENU_RINGTONE, index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(
							CONTEXT_MENU_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(
							CONTEXT_MENU_NOTIFICATION, index);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(
							CONTEXT_MENU_ALARM, index);
					} else {
						requestWriteSettingsPermission(
							CONTEXT_MENU_ALARM, index);
					}
				}
				break;
			// Shares text built from the track's metadata and URI; when that text is empty, a
			// generic line naming the app is shared instead.
			case CONTEXT_MENU_SHARE:
				if (showShareItem) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String nowPlayingText = buildNowPlayingText(track);
							if (nowPlayingText.length() == 0) {
								nowPlayingText =
									getString(R.string.listening_to,
											  ActivityUtils.getAppName(this, appTitleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Builds a play intent for the service and wraps it in a PendingIntent that is handed
			// to the cache service with autoplay set. Each PendingIntent gets a fresh request code
			// from IdGenerator, so two requests are not merged into one PendingIntent, which would
			// happen for equal intents with equal codes since extras do not count for that match.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLive()) {
						int pendingId = IdGenerator.nextId();
						Playlist downloadPlaylist = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.mivorio.dev614087.app990880.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
						if (downloadPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_ID",
							        downloadPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_MANAGER_PREFIX",
						        Audio548529_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TITLE", title);
						}

						// The play intent also carries a PendingIntent that loads the saved
						// playlist file, along with the playlist id and the manager's package
						// prefix.
						Intent loadIntent = Audio548529_PlaylistManager.createLoadIntent(this,
								"Audio548529_playlist.json");
						playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_LOAD_INTENT",
		    				PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent autoPlayIntent =
							PendingIntent.getService(this, pendingId, playIntent, 0);

						if (autoPlayIntent != null) {
							// A connected cache service is called directly; otherwise the same
							// request goes out as a DOWNLOAD start intent carrying the URI, the
							// autoplay flag and the PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheIntent =
									new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD",
											   null,
											   getApplicationContext(),
											   AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI",
													 track.uri);
								cacheIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY",
													 true);
								cacheIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT",
													 autoPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download without playback: the same choice between a direct call and a start intent,
			// with autoplay off. Tracks that are live or not downloadable are skipped without a
			// message.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLive()) {
						if (audioCacheService == null) {
							Intent cacheIntent =
								new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD",
										   null,
										   getApplicationContext(),
										   AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI",
												 track.uri);
							cacheIntent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY",
												 false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadFile(track.uri);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a connected cache service; without one the request is ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			// Play and resume both go through playTrackAt, which starts the chosen track afresh.
			case CONTEXT_MENU_RESUME:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				// Acts only when the service is playing this list and the chosen row is its
				// current track; autoplay is turned off before the pause is sent.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_RESET_PROGRESS:
				// For the track now playing, the service seeks to 0 and the cached progress for
				// its URI is set to 0; for any other track only the cached progress is reset,
				// which needs a connected cache service. The list is redrawn only if something was
				// reset.
				if (audioService != null &&
					playlist != null) {

					boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
											   playlist.isCurrentIndex(index);

					if (playingThisTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
								playlist.uriAt(index), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
							playlist.uriAt(index), 0);
						progressReset = true;
					}

					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				// Removes the track's cached copy, directly through a connected cache service or
				// by a DELETE start intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService == null) {
							Intent cacheIntent =
								new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DELETE",
										   null,
										   getApplicationContext(),
										   AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI",
												 track.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteFromCache(track.uri);
						}
					}
				}
				break;
			default:
				// Groups not handled here go to the superclass; each handled group returns true
				// even when nothing could be done.
				return super.onContextItemSelected(item);
		}

		return true;
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer, cancels a pending metadata lookup and drops the service
        // reference; unbinding already happened in onStop.
        blinker.stop();
        if (metadataTask != null) {
        	metadataTask.cancel(true);
        	metadataTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saves the track-info dialog contents and scroll offset, the pending metadata item, the
		// last unreadable stream URL, the spinner flags and the title text; onCreate reads the
		// same keys back.
		if (pendingTrackItem != null)
		    outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// A spinner still waiting for its menu item at save time is restarted once
		// onCreateOptionsMenu finds the refresh item.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set when a bind is requested and cleared only in onStop, so onStart
		// does not bind a second time while a bind is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playIntent = new Intent("com.mivorio.dev614087.app990880.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type travel on the bind intent.
			bindService(playIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop nulls the fields after
		// unregistering, so every start registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
		}

		// The player may still be running, so update the seek bar as well.
		updateProgressUi();
	}

	@Override
	public void onStop()
	{
		// Saves an expandable list, cancels the cache sync task, unbinds the playback service and
		// unregisters all three receivers. The cached title and seek bar views are dropped so they
		// are looked up again on the next start.
		super.onStop();

		// A list is not saved while the manager is already saving or expanding it.
		if (playlistExpandable && !Audio548529_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when the connection has not arrived yet; both flags are reset so onStart
		// binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// stopRefreshAnimation also clears refreshAnimating, so the spinner does not come back by
		// itself; onRestart decides again whether to expand.
		stopRefreshAnimation();
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the activity, an expandable list is refreshed from the manager's recorded
        // status: EXPANDED starts a new expansion, SAVED reloads the file if it is at most 24
        // hours old, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio548529_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_EXPANDED_AGE_MILLISECS);
            }
        }
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onPause()
    {
		super.onPause();
        // Stores the list scroll position, the playback state and the current index in the
        // activity's preferences before the activity is paused.
        saveListPosition();
        retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);

				// Both the OK button and a cancel clear showingTrackInfo, so onSaveInstanceState
				// stops saving the dialog as open.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_AUDIO_METADATA:
				// Indeterminate progress shown while metadata is fetched. Cancelling it stops the
				// task and removes the managed dialog, so the next request builds a fresh one
				// through onCreateDialog.
				ProgressDialog pDialog = new ProgressDialog(this);

				dialog = pDialog;

				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);

				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_AUDIO_METADATA);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs each time a managed dialog is shown: the info dialog is filled from the trackInfo
		// fields, and the metadata dialog starts the lookup.
		if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle : getString(R.string.track_has_no_title));
                }

				View lineHead;
				View lineSep;
				TextView lineText;

                // Each optional field shows or hides its heading, separator and text together, so
                // a track with no artist shows no empty artist row; the same pattern repeats for
                // album, year, stream info and description.
                lineHead = trackInfoView.findViewById(R.id.artist_heading);
				lineSep = trackInfoView.findViewById(R.id.artist_line);
				lineText = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (lineHead != null) lineHead.setVisibility(View.VISIBLE);
					if (lineSep != null) lineSep.setVisibility(View.VISIBLE);
					if (lineText != null) {
						lineText.setText(trackInfoArtist);
						lineText.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineHead != null) lineHead.setVisibility(View.GONE);
					if (lineSep != null) lineSep.setVisibility(View.GONE);
					if (lineText != null) {
						lineText.setVisibility(View.GONE);
					}
				}

				lineHead = trackInfoView.findViewById(R.id.album_heading);
				lineSep = trackInfoView.findViewById(R.id.album_line);
				lineText = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (lineHead != null) lineHead.setVisibility(View.VISIBLE);
					if (lineSep != null) lineSep.setVisibility(View.VISIBLE);
					if (lineText != null) {
						lineText.setText(trackInfoAlbum);
						lineText.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineHead != null) lineHead.setVisibility(View.GONE);
					if (lineSep != null) lineSep.setVisibility(View.GONE);
					if (lineText != null) {
						lineText.setVisibility(View.GONE);
					}
				}

				lineHead = trackInfoView.findViewById(R.id.year_heading);
				lineSep = trackInfoView.findViewById(R.id.year_line);
				lineText = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (lineHead != null) lineHead.setVisibility(View.VISIBLE);
					if (lineSep != null) lineSep.setVisibility(View.VISIBLE);
					if (lineText != null) {
						lineText.setText(trackInfoYear);
						lineText.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineHead != null) lineHead.setVisibility(View.GONE);
					if (lineSep != null) lineSep.setVisibility(View.GONE);
					if (lineText != null) {
						lineText.setVisibility(View.GONE);
					}
				}

				lineHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineSep = trackInfoView.findViewById(R.id.shoutcast_line);
				lineText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (lineHead != null) lineHead.setVisibility(View.VISIBLE);
					if (lineSep != null) lineSep.setVisibility(View.VISIBLE);
					if (lineText != null) {
						lineText.setText(trackInfoShoutcast);
						lineText.setVisibility(View.VISIBLE);
					}
				} else {
					if (lineHead != null) lineHead.setVisibility(View.GONE);
					if (lineSep != null) lineSep.setVisibility(View.GONE);
					if (lineText != null) {
						lineText.setVisibility(View.GONE);
					}
				}

				lineHead = trackInfoView.findViewById(R.id.description_heading);
				lineSep = trackInfoView.findViewById(R.id.description_line);
				lineText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (lineHead != null) lineHead.setVisibility(View.VISIBLE);
					if (lineSep != null) lineSep.setVisibility(View.VISIBLE);
					if (lineText != null) {
						lineText.setText(trackInfoDescription);
						lineText.setVisibility(View.VISIBLE);

						final ScrollView scroll =
							trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Restore the saved scroll position once laid out.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									// trackInfoScrollY is 0 for a newly opened dialog and holds
									// the saved offset after the activity was recreated.
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (lineHead != null) lineHead.setVisibility(View.GONE);
					if (lineSep != null) lineSep.setVisibility(View.GONE);
					if (lineText != null) {
						lineText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_AUDIO_METADATA) {
			// The item was stored by the context menu or restored in onCreate; when it is null
			// there is nothing to fetch and the progress dialog is removed.
			final AudioItem track = pendingTrackItem;
            if (track != null) {
                // A live stream's status page is queried unless this URL gave no info last time;
                // in that case the dialog opens at once with empty stream info.
                if (track.type.isLive()) {
                    if (isNewHtml(track.uri)) {
						pendingTrackItem = track;

						ShoutcastMetadataTask.LoadCallback shoutcastListener = new ShoutcastMetadataTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo info)
							{
								// Remember a stream whose status page could not be read.
								lastBadHtml = info == null || info == ShoutcastInfo.empty() ? track.uri : null;
								showTrackInfo(track, info);
							}
						};

						// The task is kept in metadataTask so that cancelling the progress dialog
						// or onDestroy can stop it.
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastListener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(track.uri);
						return;
                    }
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
                }

				pendingTrackItem = track;

				// Dialog work is posted to mainHandler, which is created with the activity on the
				// main thread, so it runs there whatever thread delivers the callback. An empty
				// tag title falls back to the playlist's title, and the description always comes
				// from the playlist item.
				InfoCallback metadataListener = new InfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						final String title = info.title, artist = info.artist, album = info.album, year = info.year;
						metadataTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(DIALOG_AUDIO_METADATA);
									trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				// Asset tracks are opened from the app's assets; the path is the playlist folder,
				// a slash and the track's uri, or the uri alone when the folder is null or empty.
				// Example: folder audio and uri a.mp3 open audio/a.mp3.
				if (track.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					metadataTask = assetTask;

					try {
						String assetName = track.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}

				// Tracks that are neither live nor assets are looked up by URL with
				// RemoteMetadataTask.
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
				metadataTask = remoteTask;
				remoteTask.execute(track.uri);
				return;
            }

			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_AUDIO_METADATA);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
 		// Checks the submenu items that match the current shuffle and repeat modes each time the
 		// menu is shown; repeat falls back to the off item for any mode other than ONE_TRACK and
 		// ALL_TRACKS.
 		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem selected = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selected != null) selected.setChecked(true);
			}
		}

 		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selectedId = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selected = subMenu.findItem(selectedId);
				if (selected != null) selected.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an action when enabled and removed otherwise.
		if (showShareAction) {
		    MenuItem shareItem = menu.findItem(R.id.share);

		    if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
		    menu.removeItem(R.id.share);
        }

		// The refresh item exists only for an expandable list; it is kept in refreshMenuItem so a
		// spinner requested before the menu existed can start now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem aItem) {
		boolean handledItem;

		// Returning false lets the superclass see the item too; the shuffle items return false
		// after applying the mode, and the repeat items do so when no playlist is loaded.
		switch (aItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
							   Toast.LENGTH_LONG).show();
				handledItem = true;
				break;
			case R.id.refresh:
				// Refresh saves the list position and rebuilds the list from the resource arrays
				// through the manager.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handledItem = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handledItem = true;
					break;
				}
				handledItem = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledItem = true;
					break;
				}
				handledItem = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handledItem = true;
					break;
				}
				handledItem = false;
				break;
			case R.id.share:
				String shareText = "";

				// Prefers the service's current track: the listening-to line with its title,
				// followed by its URI. Without one, the local current item is used, and when
				// nothing yields text the app's name is shared.
				if (audioService != null &&
					audioService.hasTrack()) {

					String title = audioService.getCurrentTitle();

					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += item.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
						ActivityUtils.getAppName(this, appTitleId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(sendIntent);
				handledItem = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handledItem = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handledItem = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
						new Intent(audioService.getStopAction(),
								   null,
								   this, audioService.getClass());
					startService(stopIntent);
				}
				handledItem = true;
				break;
			default:
				handledItem = false;
				break;
		}

		return handledItem || super.onOptionsItemSelected(aItem);
	}

	/**
	 * Builds title (artist, album, year) followed by the URI from whichever parts are present,
	 * wrapped in the listening_to string; with no title the URI alone is used, and with neither
	 * the result is empty. Example: title Song, artist Band, album Live, no year, uri u gives Song
	 * (Band, Live) u inside listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					title = text + ")";
				}

				if (item.hasUri()) {
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlayingText = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// The result is either empty or already wrapped in listening_to, which is why callers test
		// its length before choosing their own fallback.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	protected void applyThemeColors(final int newColor)
	{
		// activeColor comes from newColor, or from the toolbar theme's primary text colour when
		// newColor is -1; inactiveColor is the theme's secondary text colour derived from it. A
		// theme id of 0 means the attribute is unset, and activeColor then keeps its previous
		// value, initially 0xDFFFFFFF.
		if (newColor == -1) {
			int themeId =
					ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeContext(this, themeId));
			}
		} else {
			activeColor = newColor;
		}

		inactiveColor = activeColor;

		final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeContext(this, themeResId),
											  activeColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView currentText = findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(activeColor);
		}

		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start with inactiveColor; updateShuffleIndicator and
		// updateRepeatIndicator later apply the colour that matches the mode.
		ImageView modeIcon = findViewById(R.id.indicator_shuffle);
		if (modeIcon != null) {
			modeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		modeIcon = findViewById(R.id.indicator_repeat);
		if (modeIcon != null) {
			modeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeView = findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

 	private void savePlaylist()
	{
		// The list reaches the manager through the static setCurrentPlaylist holder; the intent
		// carries only the action and the file name.
		Intent pIntent = new Intent("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.SAVE",
									null,
									this,
									Audio548529_PlaylistManager.class);
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME",
						 "Audio548529_playlist.json");

		Audio548529_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pIntent);
	}

    private void loadPlaylist(final long maxAgeMillis)
	{
 		// Asks the manager to load the saved file; maxAgeMillis is the oldest saved list it should
 		// accept.
 		Intent pIntent = new Intent("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.LOAD",
									null,
									this,
									Audio548529_PlaylistManager.class);
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME",
						 "Audio548529_playlist.json");
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(pIntent);
	}

    /**
	 * Requests the playlist manager to expand the list from the track
	 * resource arrays and save it afterwards.
	 */
	private void expandPlaylist()
	{
 		// The manager starts from an empty list in the static holder that fixes key, source, modes
 		// and id; the id is this activity's class name, the same id onCreate uses when it builds
 		// the list directly.
 		Intent pIntent = new Intent("com.mivorio.dev614087.app990880.Audio548529.PlaylistManager.action.EXPAND",
									null,
									getApplicationContext(),
									Audio548529_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio548529/playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio548529_PlaylistManager.setCurrentPlaylist(expander.build());
        pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548529_track_files);
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548529_track_titles);
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548529_track_descriptions);
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548529_track_types);
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME",
						 "Audio548529_playlist.json");
		pIntent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pIntent);

		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Adds or replaces the list of tracks in the current recyclerView.
	 */
	private void refreshList()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
		// the saved position. With a service connected, an AutoPlayTrack index from the launching
		// intent is played once and reset to -1, but only when the service is stopped, or paused
		// on a different list.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
									this,
									this,
									playlist,
									R.layout.audio_list_row_audio548529));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreTheSame =
					playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsAreTheSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track, autoPlayPending asks for track 0 under the same
				// condition.
				if (!autoPlayPending) return;

				boolean playlistsAreTheSame =
					playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsAreTheSame)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void startRefreshAnimation()
	{
		// Without the menu item the request is parked in refreshAnimating, and onCreateOptionsMenu
		// starts the spinner when it finds the item.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;  // start once the menu item is available
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);

		refreshAnimating = false;
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; on earlier versions write-settings access
		// is granted at install time, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(final int requestType,
												final int trackIndex)
	{
		// Stores the request and, if the user agrees, opens the system page that grants
		// write-settings access to this package; onActivityResult then continues the chain.
		// Cancel, any other button or dismissing the dialog clears the pending request.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev614087.app990880"));
							startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager phone =
		    (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
		// True when the device has a phone radio; a missing telephony service is also treated as
		// having one.
		return phone == null ||
			phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestStoragePermissionAndSet(final int requestType,
												final int trackIndex)
	{
		// When storage permission is missing it either explains first, if the system says a
		// rationale is due, or asks directly. The context menu group is the request code, so
		// onRequestPermissionsResult knows which sound to set.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ContextCompat.checkSelfPermission(
			this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0
		) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain why the permission is needed before asking again.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio548529.this,
										new String[]{
											"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestType);
									break;
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}

			ActivityCompat.requestPermissions(
				this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE" },
				requestType);
			return;
		}

		// Permission already granted.
		switch(requestType) {
			// With the permission already granted the sound is set at once and the pending request
			// is cleared.
			case CONTEXT_MENU_RINGTONE:
				setRingtoneFromTrack(trackIndex,
									 RingtoneManager.TYPE_RINGTONE); break;
			case CONTEXT_MENU_NOTIFICATION:
				setRingtoneFromTrack(trackIndex,
									 RingtoneManager.TYPE_NOTIFICATION); break;
			case CONTEXT_MENU_ALARM:
				setRingtoneFromTrack(trackIndex,
									 RingtoneManager.TYPE_ALARM); break;
			default:
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;

		// Maps a RingtoneManager type to its display name for error toasts; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setRingtoneFromTrack(int trackPosition, int ringtoneType)
	{
		// Checks, in this order, that external storage is mounted, a playlist exists, the index is
		// valid, the track is not a live stream and, for ringtones, the device has a phone radio;
		// each failure shows its own toast. SetRingtoneService receives the item, the playlist
		// folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent =
						new Intent(this,
									SetRingtoneService.class);
					intent.putExtra(
						"com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_ITEM",
						item);
					intent.putExtra(
						"com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the context menu groups passed by
		// requestStoragePermissionAndSet; a granted first result sets that sound for
		// pendingTrackIndex. The pending request is cleared whatever the outcome.
		switch(requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 &&
					grantResults[0] == 0)
				{
					setRingtoneFromTrack(pendingTrackIndex,
										 RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0 &&
					grantResults[0] == 0)
				{
					setRingtoneFromTrack(pendingTrackIndex,
										 RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0 &&
					grantResults[0] == 0)
				{
					setRingtoneFromTrack(pendingTrackIndex,
										 RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings page: if access is now granted, the stored request goes on
		// to the storage-permission step; otherwise it is dropped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
                if (pendingRequestType != -1 &&
                    pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(
                        pendingRequestType,
                        pendingTrackIndex);
                }
            } else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
            }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service is connected and holds the same playlist as this screen, whatever
		// its playback state; several UI updates are gated on it.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires the buttons, restores saved dialog and spinner state, then
		// gets the playlist: through the manager when the track list is expandable, otherwise
		// built at once from the resource arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio548529_activity_title);

		ViewStub container = findViewById(R.id.music_controls);
		if (container != null) {
			container.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own root id instead of replacing it.
			container.setInflatedId(View.NO_ID);
			if (container.inflate() == null) {
				container.setVisibility(View.GONE);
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

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) appTitleId = ActivityUtils.getAppNameId(this);

		boolean waitingForMetadata;

		// An open info dialog or a saved pending item means a dialog must be rebuilt;
		// waitingForMetadata records this so the load below asks for no age limit.
		if (savedInstanceState != null) {
			waitingForMetadata =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = waitingForMetadata;
			lastBadHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) waitingForMetadata = true;

			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) setTrackTitle(statusText);

			refreshAnimating =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			waitingForMetadata = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is not loading, expandability is decided from the resource arrays;
		// while it is loading, the flags come from the saved state or, on a first start, from the
		// same check.
		if (!Audio548529_PlaylistManager.isLoading(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio548529_track_types,
								               R.array.Audio548529_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A restored dialog or pending lookup passes 0 instead of the 24-hour limit.
				loadPlaylist(!showingTrackInfo && !waitingForMetadata ? MAX_EXPANDED_AGE_MILLISECS : 0L);
			} else {
				// A non-expandable list is built at once from the four arrays, with the same key,
				// source, modes and id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio548529/playlist_6";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
						R.array.Audio548529_track_files,
						R.array.Audio548529_track_titles,
						R.array.Audio548529_track_descriptions,
						R.array.Audio548529_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();
				playlist = loaded.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio548529_track_types,
					R.array.Audio548529_track_files);
			}

			// A pending load may still be running after a recreate.
			if (Audio548529_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Checks whether the rewound, still-cached file for a track exists.
	 */
	private boolean cachedFileExists(String fileName)
	{
		// Needs a connected cache service and a non-empty name; the cache service turns the name
		// into a local path before the existence check.
		return audioCacheService != null &&
			fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Makes the loaded playlist point at the track the service is playing
	 * and hands it to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// If the service holds a different list, nothing changes and the service keeps it.
		// Otherwise the new list's current index follows the service's current track: the service
		// list's own index when that slot still holds the playing item, else the item's index in
		// the new list, found by item and then by URI; an index not valid in the new list leaves
		// it unchanged. Example: if slot 3 of the service list no longer holds the playing item
		// and the new list has it at 5, index 5 is set.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureReady();
				if (!serviceList.isIdenticalTo((Object)playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = serviceList.currentIndex();
					if (currentIndex == -1 ||
						!AudioItem.isSameTrack(
							serviceList.getItem(currentIndex),
							audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so it reflects what the service
				// is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * On connect, the service is taken from the binder and progress refreshed. A non-empty service
	 * list for the same playlist replaces the local one, so both share one object; otherwise the
	 * local list is given to the service. Unlike refreshList, this path then plays a pending
	 * auto-play track without checking the service state.
	 */
	private final ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService =
                (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateProgressUi();

			if (audioService != null &&
				isPlaylistPlaying() &&
				audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

            if (playlist != null && audioService != null) {
				// Adopt the service's copy of our playlist, or give the
				// service our playlist if it has none.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter pa =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (pa != null) pa.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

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
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name,
									  IBinder binder)
		{
			// Keeps the cache service reference, then calls selectFile and mergeAndDeleteFile with
			// the two cache file names, in that order.
			audioCacheService =
			    (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio548529_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheItemService = null;
		}
	};

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * cached files and the service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by whoever creates the task, before execute; doInBackground reads the activity's
		 * fields from the background thread.
		 */
		Audio548529 activity;

		@Override
		protected final Object doInBackground(Object[] values)
		{
			Playlist playlist = activity.playlist;
			boolean needRedisplay = false;

			// Walks every playlist item the cache service tracks. A persisted record whose file is
			// gone, or whose storage is unavailable, is unpersisted; a DOWNLOADED record is
			// persisted if its file exists and reset to NONE otherwise. With a connected playback
			// service, queued items start downloading when downloads are allowed, PLAYING or
			// STREAMING records of other tracks become STOPPED, and the playing track gets
			// STREAMING, PLAYING or PAUSED.
			if (playlist != null && activity.audioCacheService != null) {
				final boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
				final boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

				if (activity.audioService != null) {
					// isNowPlaying also gates the final block, so rows of a list the service is
					// not playing are never marked as playing.
					final boolean isNowPlaying =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isNowPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					final int size = activity.playlist.size();
					// isCancelled is checked on each pass so a cancel from onStop ends the walk
					// early.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						final String onlineUrl = item.uri;
						final boolean isPlayingItem = item.matches(playingItem);

						if (activity.audioCacheService.isTracked(onlineUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(onlineUrl);
							if (cacheItem.persisted) {
								if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemPersisted(onlineUrl, false);
									needRedisplay = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemPersisted(onlineUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(onlineUrl, CacheItem.CacheState.NONE);
								}
								needRedisplay = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									   (!isNowPlaying || !isPlayingItem)) {
								activity.audioCacheService.setItemStatus(onlineUrl, CacheItem.CacheState.STOPPED);
								needRedisplay = true;
							}
						}

						if (isNowPlaying && isPlayingItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								newState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								// A track that is neither playing nor paused keeps its record as
								// it is.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(onlineUrl, newState);
							needRedisplay = true;
						}
					}
				} else {
					// Without the playback service only the persisted and downloaded checks run;
					// continue skips items that need no change, so needRedisplay stays false for
					// them.
					final int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						final String onlineUrl = item.uri;
						if (activity.audioCacheService.isTracked(onlineUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(onlineUrl);
							if (cacheItem.persisted) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemPersisted(onlineUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemPersisted(onlineUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(onlineUrl, CacheItem.CacheState.NONE);
								}
							}
							needRedisplay = true;
						}
					}
				}
			}

			return needRedisplay;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean needRedisplay = (Boolean)result;

			// The list is redrawn only if some record changed and the task was not cancelled.
			if (!isCancelled() && needRedisplay && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    private void setTrackTitle(final String text)
    {
		// statusText mirrors the title so it survives recreation and lets other code test whether
		// the no-track text is showing.
		statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateProgressUi()
	{
		// Looks the seek bar up on each call. With the service playing this list and holding a
		// track, it sets max to the duration and shows position and duration, with -1 shown as
		// 0:00; without the service playing this list, the controls reset to zero and the no-track
		// title.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is known or it still reads no-track, so
					// an error message or now-playing text is kept.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getCurrentTitle());
					}

					String text;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// progressUpdater posts itself again every second while the service is
						// playing, so one post keeps it running.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener seeks only for user drags and only while the service plays this
				// list; the time label follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean wasUser)
					{
						if (wasUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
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
			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(final boolean playing)
	{
		// Shows pause while this list is playing and play otherwise, so exactly one of the two
		// buttons is visible.
		final boolean audioPlaying =
			playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audioPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    @Override
    public final void onItemClick(int position)
    {
        // A row tap plays that track; a negative position is ignored.
        if (position < 0) return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    @Override
    public final void onCreateItemContextMenu(
		ContextMenu menu, int index
	)
    {
        // Each item carries the action as group id and the track index as item id, which
        // onContextItemSelected reads back. The ringtone item also requires a phone radio.
        if (playlist == null || !playlist.isValidIndex(index)) return;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneItem && hasPhoneService()) {
			menu.add(CONTEXT_MENU_RINGTONE, index, 0,
					 R.string.audio_context_menu_ringtone);
		}
		if (showNotificationItem) {
			menu.add(CONTEXT_MENU_NOTIFICATION, index, 0,
					 R.string.audio_context_menu_notification_sound);
        }
		if (showAlarmItem) {
			menu.add(CONTEXT_MENU_ALARM, index, 0,
					 R.string.audio_context_menu_alarm_sound);
		}
		if (showShareItem) {
			menu.add(CONTEXT_MENU_SHARE, index, 0,
					 R.string.audio_context_menu_share);
		}
    }

	void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo)
	{
		// Clears the pending lookup at once, then on the main thread replaces the progress dialog
		// with the info dialog filled from the track and the stream info.
		metadataTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_AUDIO_METADATA);
					setShoutcastTrackInfo(track, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(track.uri);
				}
			});
		}
	}

	private void setShoutcastTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo)
	{
		// With real stream info, the title gets the station name after a blank line, and the
		// stream text lists online status, listeners, peak, maximum and bitrate, one per line;
		// otherwise the plain title is used. Artist, album and year are cleared in both cases.
		String shoutcastText;

		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getName().length() > 0
				? track.title + separator + separator + shoutcastInfo.getName()
				: track.title;
			// online is an int; any nonzero value counts as online.
			shoutcastText = getString(shoutcastInfo.online != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline) +
				separator +
				getString(R.string.metadata_current_listeners,
					shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
				separator +
				getString(R.string.metadata_peak_listeners,
					shoutcastInfo.peakListeners) +
				separator +
				getString(R.string.metadata_max_listeners,
					shoutcastInfo.maxListeners) +
				separator +
				getString(R.string.metadata_bitrate,
					shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = track.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	private boolean isNewHtml(String url)
	{
		// True for any non-null URL other than the one whose status page last gave no info; null
		// is never new.
		return url != null && !url.equals(lastBadHtml);
	}

	private void showToast(String text)
	{
		// Reuses one Toast and changes its text, so quick mode toggles update a single toast.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SHUFFLE colours the icon with activeColor; SEQUENTIAL sets the plain icon and uses
		// inactiveColor.
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch(mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorRepeat =
				findViewById(R.id.indicator_repeat);
		// ONE_TRACK uses the repeat-one icon with activeColor; ALL_TRACKS uses the plain icon with
		// activeColor, and OFF uses the plain icon with inactiveColor.
		if (indicatorRepeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText)
	{
		// Applies the mode to the service and the local list, updates the icon and stores the mode
		// name under REPEAT_MODE with commit, which writes synchronously. A null or empty
		// toastText shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				sharedPrefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText)
	{
		// Turning shuffle on reshuffles the local list and, unless the service list already shares
		// the local order, the service list as well; turning it off only changes the mode fields.
		// The mode name is stored under PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !serviceList.sharesOrderWith(playlist))) {
				serviceList.shuffle();
			}
 		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Preferences take precedence; the playlist and then the service are consulted only if
		// getAudioPreferences returns null.
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			result = playlist != null ? playlist.shuffleMode :
						audioService != null ? audioService.getShuffleMode() :
						Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		// When nothing is stored the default SEQUENTIAL is returned, so null comes back only
		// without preferences; a stored name that is not a constant makes valueOf throw.
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			result = playlist != null ? playlist.repeatMode :
				audioService != null ? audioService.getRepeatMode() :
				Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		// Same pattern as loadShuffleMode, with OFF as the default.
		return prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev614087.app990880.AudioActivity", Context.MODE_PRIVATE);
	}

    private void restoreListPosition()
    {
        // Scrolls to the first fully visible row recorded by saveListPosition, or to the top when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. The playlist's playback
            // state and current index are also written, under playerState and currentTrack.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	private void playTrackAt(int index)
	{
		// Sets the local current index, then asks the service to play that index of the current
		// list. The track is looked up through the adapter, so nothing plays before refreshList
		// has created one.
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent =
				new Intent(audioService.getPlayAction(),
						   null,
						   this,
						   audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", index);
			startService(playIntent);

			// titleView is dropped so setTrackTitle looks the view up again.
			titleView = null;

			// If the service is not bound, it is bound with the play intent and progress is
			// updated later from onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgressUi();
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void startTimeBlink()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlink()
	{
		// Acts only once currentTimeView has been looked up; the label is made visible in case the
		// blink stopped on its hidden phase.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int appTitleId = -1;
	int toolbarColor;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_AUDIO_METADATA = 3;

	/**
	 * Request code that onActivityResult checks for the return from the write-settings page.
	 */
	private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups; the first three also serve as permission request codes.
	final static int CONTEXT_MENU_RINGTONE = 1;
	final static int CONTEXT_MENU_NOTIFICATION = 2;
	final static int CONTEXT_MENU_ALARM = 3;
	final static int CONTEXT_MENU_SHARE = 4;
	final static int CONTEXT_MENU_TRACK_INFO = 6;
	final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	final static int CONTEXT_MENU_DOWNLOAD = 12;
	final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	final static int CONTEXT_MENU_PLAY = 14;
	final static int CONTEXT_MENU_RESUME = 15;
	final static int CONTEXT_MENU_PAUSE = 16;
	final static int CONTEXT_MENU_STOP = 17;
	final static int CONTEXT_MENU_RESET_PROGRESS = 18;
	final static int CONTEXT_MENU_DELETE = 19;

	private SeekBar seekBar;

	/**
	 * Polls the service position once a second while it is playing and stops posting itself when
	 * playback ends. A position of -1 is clamped to 0 by the SeekBar and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible; blinkVisible holds
	 * the phase for the next tick.
	 */
	private BlinkTimer blinker =
		new BlinkTimer(new Runnable() {
			@Override
			public void run()
			{
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
							blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Colours used until applyThemeColors first runs.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean blinkVisible = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	private boolean needRefreshAction;
	private boolean refreshAnimating;
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;

	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none, and it is reset to -1 once
	 * played.
	 */
	private int autoPlayTrack = -1;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	/**
	 * 86,400,000 ms, passed to loadPlaylist as the oldest saved list to accept.
	 */
	private static final long MAX_EXPANDED_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 24 hours

	/**
	 * Set on connect from the binder and cleared in onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheItemService;

	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	int trackInfoScrollY;
	/**
	 * Sound type and track index waiting on a permission step; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	private String statusText;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	AudioMetadataTaskBase metadataTask;
	/**
	 * URL of the last stream whose status page gave no info; it is saved and restored across
	 * recreation.
	 */
	volatile String lastBadHtml;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private static boolean defaultEnabled = true;

    private static MivorioActivity.ActivityHelper parentHelper =
        new MivorioActivity.ActivityHelper();
}
