/*
 * Shows one playlist as a list with playback controls and drives the bound AudioService that plays
 * it. The playlist is either built from resource arrays or loaded, expanded and saved through the
 * Audio548510_PlaylistManager service; that service's local broadcasts are turned into the
 * playlist field by PlaylistManagerReceiver, and the manager's static loaded-playlist slot carries
 * the list both ways. AudioServiceReceiver mirrors playback into the controls only while the
 * service holds this same playlist. onStart binds and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Row context menus open a track info dialog fed by metadata tasks,
 * set sounds behind permission prompts, share, and manage the cache.
 */
package com.mivorio.dev614087.app990880;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The three listener roles route control taps to onClick, row taps to onItemClick and row context
 * menus to onCreateItemContextMenu; all of them work on the shared playlist field.
 */
public class Audio548510 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not looked up yet. onCreate fills it once from ActivityUtils, and the share paths
	 * pass it to getAppName for their fallback text.
	 */
	int appNameId = -1;
	/**
	 * Together with permissionItemIndex, remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which playlist row a permission flow is for. The answer arrives later, in a
	 * dialog callback, onRequestPermissionsResult or onActivityResult. -1 means nothing is
	 * pending, and the flows reset both fields when they finish.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop, so it only
	 * updates the screen while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// isPlayingCurrentPlaylist is false while the service is unbound or no playlist is
			// loaded, so broadcasts that arrive before the connection completes are dropped.
			// onServiceConnected and refreshPlaybackUi fill in the state afterwards.
			if (!isPlayingCurrentPlaylist())
			{
				// Ignore anything that doesn't match the currently loaded playlist.
				return;
			}

			if ("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED".equals(action))
			{
				// Let the UI know about the state change.
				final String stateName = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is absent,
				// so the sender must include a valid name.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState)
				{
					case Preparing:
						if (audioService != null)
						{
							// Show the current title.
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// The title is blanked only when it does not already read the no_track
						// string; a list that was already showing no_track keeps it.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							// Clear the title.
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A pause starts the blink timer, which toggles the current-time label.
						// The Preparing, Stopped and Playing cases call stopBlink to end the
						// blinking and make the label visible again.
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					default:
						break;
				}


				// Every state change redraws all rows so the adapter can show per-track state.
				// recyclerView is set in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seekbar and current time.
				if (seekBar != null)
				{
					// The position uses the same unit as the seek bar maximum, which is set from
					// getDuration, and it is formatted by TimeFormatter. A missing extra gives 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app990880.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Show the new track title.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A real text is blanked
				// while the service reports Stopped, unless the current status is null or already
				// reads no_track; in that case the text is shown as sent.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							// Keep the "No track" status the same
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								// We are stopped, nothing is playing.
								nowPlayingText = "";
							}
						}
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do for a track change.
			}
			else if ("com.mivorio.dev614087.app990880.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app990880.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Handles replies from Audio548510_PlaylistManager. Loaded and expanded lists both become the
	 * playlist field and the adapter's data, but only a loaded list is saved back from here,
	 * because expandPlaylist already asks the manager to save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// PLAYLIST_NOT_LOADED starts an expansion, which turns the refresh spinner on.
			// PLAYLIST_EXPANDED, and ERROR with ERROR_EXPANDING, turn it off. PLAYLIST_SAVED needs
			// no action.
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new list to the service only if it has no playlist
				// or is playing this one.
				boolean doReset = true;
				// doReset stays true when the service is bound and holds no playlist or the same
				// one. It turns false when the service is unbound or holds another list, so the
				// direct setPlaylist below skips a service playing another list. The check
				// compares against the old playlist field, before that field is swapped below.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					doReset = false;
				}

				// If a global shuffle or repeat setting was made and saved
				// remember it and apply it to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read from the saved preferences first, so a shuffle or repeat
				// choice made on this screen overrides whatever the loaded list carried.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Has the playlist been loaded?
				Playlist loadedPlaylist = Audio548510_PlaylistManager.getLoadedPlaylist();
				// getLoadedPlaylist reads the manager's static slot. A null slot leaves the
				// current list, the adapter and the service as they were.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Set the repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					// The modes are applied before applyPlaylistFrom so the list handed to the
					// service already carries them.
					playlist.shuffleMode = shuffleMode;

					// Update the adapter with the playlist.
					applyPlaylistFrom(playlist);
					// refreshPlaylistView swaps the list into the adapter, restores the saved
					// scroll row and may start a pending autoplay.
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after a load writes the preference modes into the file;
					// savePlaylist also stores this instance in the manager's slot.
					savePlaylist();

					// doReset can only be true while audioService is non-null, so the calls below
					// never reach a null service.
					if (doReset)
					{
						audioService.setPlaylist(playlist);
						// startPosition is reset every time a playlist is handed to the service, here
						// and in every other place that calls setPlaylist.
						audioService.startPosition = 0;
					}
					// Redrawn after the swap because isPlayingCurrentPlaylist now compares against
					// the new list.
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						// Update the play/pause buttons state
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Kick off the refresh process.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the new list to the service only if it has no playlist
				// or is playing this one.
				boolean doReset = true;
				// The handoff rule is the same as for a loaded list: the service gets the expanded
				// list directly only when it holds none or the same one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					doReset = false;
				}

				// If a global shuffle or repeat setting was made and saved
				// remember it and apply it to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Has the playlist been expanded?
				Playlist expandedPlaylist = Audio548510_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null)
				{
					// There is no savePlaylist call in this branch, because expandPlaylist sent
					// SAVE_AFTER_EXPANDING and the manager saves the result itself.
					playlist = expandedPlaylist;

					// Set the repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the adapter with the playlist.
					applyPlaylistFrom(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (doReset)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop the refresh progress.
				disableRefreshAction();
			}
			else if ("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing.
			}
			else if ("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as a PlaylistStatus name; valueOf throws for a name that
				// matches no constant.
				String statusName = intent.getStringExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Make sure the progress spinner isn't showing
							disableRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing.
			}
			else if ("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing.
			}
		}
	}

	/**
	 * Lower-cases the fixed type name and appends a suffix: "Audio" becomes "audio", giving
	 * "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean reuseEnabled = true;

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Runs the storage-permission step of setting a sound. The code and row are stored first,
	 * because the rationale dialog's listener and onRequestPermissionsResult read them after this
	 * method returns. If the permission is already granted, the sound is set at once and the
	 * pending fields are cleared. Otherwise the system prompt or the rationale dialog takes over.
	 */
	private void handleStoragePermission(int requestCode, final int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we explain why the permission is required?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored code rather than the parameter, since the
								// dialog answers later. The result comes back through
								// onRequestPermissionsResult with this code.
								ActivityCompat.requestPermissions(Audio548510.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							// Any button other than OK abandons the request. The default label
							// sits before BUTTON_NEGATIVE, but both branches do the same reset.
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// This block executes when the permission is already granted.
			switch (requestCode)
			{
				// Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the
				// same mapping onRequestPermissionsResult uses. Any other code sets nothing, but
				// the pending fields are still cleared.
				case 1:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	@TargetApi(23)
	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no separate write-settings grant, so writing settings counts
		// as allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			// PHONE_TYPE_NONE marks a device without telephony; such a device gets no ringtone
			// menu entry and cannot set a ringtone. A missing TelephonyManager is treated as
			// having a phone.
			return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * First step when system settings may not be written. After the user confirms, the system
	 * write-settings screen for this package opens with request code 50. onActivityResult then
	 * continues into handleStoragePermission with the stored code and row.
	 */
	private void handleSettingsPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev614087.app990880"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		});
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which value. Dismissing
	 * the dialog without pressing a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key yields OFF, so this method returns null only when getPrefs returns
			// null. A stored name that is not a RepeatMode constant makes valueOf throw. The key
			// matches PREF_REPEAT_MODE, which setRepeatMode writes.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Works like loadRepeatMode, with SEQUENTIAL as the default and the PREF_PLAYLIST_MODE
			// key that setShuffleMode writes.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	/**
	 * The control views are looked up lazily by the setters below. onStop clears trackTitleView
	 * and seekBar, and playTrackAt clears trackTitleView, so these views are found again from the
	 * current layout.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Created on first use and reused by showToast, so each new message reuses the same toast
	 * object with new text.
	 */
	private Toast toast = null;

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText mirrors the shown title. Other code compares it with the no_track string, and
		// onSaveInstanceState keeps it across recreation.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void restoreListScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Reads the row that saveListState saved in the activity's own preferences, which are
			// a separate store from the file getPrefs opens. The result is 0 when nothing was
			// saved.
			int firstPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}


	private void saveListState()
	{
		// Save the first visible item in case we're reused.
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible, for example on an empty list; that case is stored as row 0.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1)
			{
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);

					if (playlist != null)
					{
						// The playback state name and the current track are stored alongside the
						// scroll row, and commit writes them synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the track info steps, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection to AudioService, bound in onStart and in playTrackAt. On connect it syncs the
	 * controls, hands over or adopts a playlist, and runs any pending autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service is read from the binder's serviceRef, which can yield null, so the steps
			// below check audioService before using it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// Update the play/pause buttons state
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this list with autoplay off.
				// A service holding the same list keeps its own instance, which becomes the
				// playlist field so that both share one current index and state. A service playing
				// another list is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Reset the playlist with the newly prepared playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// autoPlayTrack comes from the AutoPlayTrack intent extra. It is consumed here or
				// in refreshPlaylistView, whichever runs first with a bound service, and is reset
				// to -1 so the track plays once.
				if (autoPlayTrack >= 0)
				{
					// Autoplay the specified track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The indicators are redrawn after connecting because getShuffleMode and getRepeatMode
			// can fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference, so checks against null
			// still treat the service as present.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The cache file is selected before the per-activity cache file is merged into it and
			// deleted.
			cacheService.selectFile("audio_cache.dat");

			cacheService.mergeAndDeleteFile("Audio548510_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, and blinkVisible holds
	 * the state for the next tick. stopBlink leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the time once, then reposts itself every 1000 ms only while the
	 * service reports playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is shown as 0:00, and ProgressBar clamps setProgress(-1) to
					// its minimum.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Colours the control icons and time labels. -1 means no swatch colour: the toolbar theme's
	 * primary text colour is then used when that theme attribute exists, and otherwise the
	 * previous defaultIconColor stays. activeIconColor starts as defaultIconColor and becomes the
	 * theme's secondary text colour when one is available. The shuffle and repeat indicators start
	 * in activeIconColor, and the indicator updaters switch them to defaultIconColor when a mode
	 * is on.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeContext(this, toolbarTheme));
			}
		}
		else
		{
			defaultIconColor = swatchColor;
		}

		activeIconColor = defaultIconColor;
		int activeIconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (activeIconTheme != 0)
		{
			activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeContext(this, activeIconTheme),
					defaultIconColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(defaultIconColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(defaultIconColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(defaultIconColor);
		}
	}

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private AudioCacheApi cacheBinding;

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These track info fields feed dialog 2 and are saved and restored with the instance state, so
	 * the dialog shows the same text after recreation. trackInfoScrollY is the scroll offset of
	 * the description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String description;
	/**
	 * The item whose info is being fetched. It must be set before showDialog(3), because
	 * onPrepareDialog starts the request from it. It is also saved, so a recreated activity can
	 * fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null once a result or the fallback arrives.
	 */
	AudioMetadataTaskBase metadataTask;
	/**
	 * Volatile, so a write from another thread is seen by the UI thread. isNewHtml treats a live
	 * item whose URL equals this value as already known, and onPrepareDialog then shows the info
	 * without fetching. The value is saved with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should show track info. onPrepareDialog fills the dialog only when it is
	 * set, and pressing OK or cancelling clears it.
	 */
	boolean showingTrackInfo;

	/**
	 * Tells whether the list goes through the manager's load, expand and save cycle instead of
	 * being built from resource arrays; onStop and onRestart act only when it is set.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	private boolean autoPlayFirst;
	/**
	 * -1 means no row is waiting to autoplay; any other index is played once the service is bound.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; it is set for expandable lists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * Shared by the load, save and expand requests; the download-and-play path passes the same
	 * name as a literal.
	 */
	private static final String PLAYLIST_FILENAME = "Audio548510_playlist.json";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private int defaultIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;

	private int lastRotation = -1;

	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind that is still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio548510_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decides whether an "up" arrow is shown.
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Builds the controls and the list and restores track info and status from the saved state. It
	 * then asks the manager to load the playlist, or builds the playlist from resource arrays, or,
	 * while the manager is busy, waits for the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548510_activity_title);

		// Inflate the playback controls.
		ViewStub ctrlStub = findViewById(R.id.music_controls);
		if (ctrlStub != null)
		{
			ctrlStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id declared in the inflated layout instead of replacing it.
			ctrlStub.setInflatedId(View.NO_ID);
			View inflated = ctrlStub.inflate();
			if (inflated == null)
			{
				ctrlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler, because later code uses recyclerView without null
		// checks.
		recyclerView = findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = ActivityUtils.getAppNameId(this);
		}

		boolean needPlaylistLoad = false;
		// These keys match the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info fetch that was pending when the state was saved forces an immediate
			// reload below.
			needPlaylistLoad = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			description = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// At creation only the AutoPlayTrack extra can request autoplay, because autoPlayFirst
		// starts out false.
		autoPlayFirst = false;

		// Don't start an expander if we are already running an expander.
		if (!Audio548510_PlaylistManager.isLoadingOrExpanding(this))
		{
			// isExpandable decides from the track type and file arrays whether the list needs the
			// manager. While the manager is already loading or expanding, this whole branch is
			// skipped so no second job starts.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio548510_track_types, R.array.Audio548510_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long updateThreshold;

				// Force a reload while track info is pending, otherwise allow a day.
				if (showingTrackInfo || needPlaylistLoad)
				{
					updateThreshold = 0;
				}
				else
				{
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, which is passed to the manager as
					// MAX_AGE_MILLISECS.
					updateThreshold = 24 * 60 * 60 * 1000;
				}

				// Load the playlist if available.
				loadPlaylistIfStale(updateThreshold);
			}
			else
			{
				// The playlist is not expandable, so build it from the resource arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The key, source, modes and class-name id match those that expandPlaylist sets,
				// so lists from either path carry the same settings.
				builder.key = "Audio548510/playlist_3";
				builder = builder.withResources(this, R.array.Audio548510_track_files, R.array.Audio548510_track_titles, R.array.Audio548510_track_descriptions,
						R.array.Audio548510_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				// refreshPlaylistView creates the adapter on this first call; expandable lists get
				// their adapter when the manager's broadcast arrives.
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here; after recreation the restored
			// value is kept. Only an expansion, not a load, shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio548510_track_types, R.array.Audio548510_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio548510_PlaylistManager.isExpanding(this))
			{
				enableRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAds = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAds);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev614087.app990880.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Lookup order is the saved preference, then this playlist's mode, then the service's mode,
	 * then OFF. Because loadRepeatMode turns a missing key into OFF, the later fallbacks are
	 * reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Follows the same order as getRepeatMode and ends in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView ibRepeat = findViewById(R.id.indicator_repeat);
		if (ibRepeat == null)
		{
			return;
		}
		// OFF draws the plain repeat icon in activeIconColor. ONE_TRACK uses the repeat-one icon
		// and ALL_TRACKS the plain icon, both in defaultIconColor. In the ALL_TRACKS case the
		// later SRC_IN filter replaces the colorPrimary filter set just before it.
		switch (mode)
		{
			case OFF:
				ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ibRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				ibRepeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ibRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				ibRepeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				ibRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ibRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton ibShuffle = findViewById(R.id.indicator_shuffle);
		if (ibShuffle == null)
		{
			return;
		}
		switch (mode)
		{
			case SEQUENTIAL:
				ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ibShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only recolours the button to defaultIconColor and keeps whichever icon is
			// already set.
			case SHUFFLE:
				ibShuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ibShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.action.SAVE", null, this, Audio548510_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the list held in its static slot, so this instance is put there before
		// the SAVE request starts. Its PLAYLIST_SAVED reply is ignored.
		Audio548510_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.action.LOAD", null, this, Audio548510_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled in
		// PlaylistManagerReceiver; NOT_LOADED starts an expansion.
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Start the preparing spinner, we are loading the playlist.
		Intent intent = new Intent("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548510_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio548510/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The slot gets a list with the key, source, modes and id but without the resource arrays,
		// so code that reads the slot during the expansion finds the current settings. The arrays
		// travel below as resource ids.
		builder.playlistId = getClass().getName();

		// Set the shared playlist while we are creating it.
		Audio548510_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548510_track_files);
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548510_track_titles);
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548510_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548510_track_types);

		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the result itself, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev614087.app990880.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		enableRefreshAction();
	}

	/**
	 * The first call creates the PlaylistAdapter with this activity as click and context-menu
	 * listener; later calls only swap the playlist in. The saved scroll row is then restored.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio548510.this, playlist, R.layout.audio_list_row_audio548510));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScrollPosition();

		if (playlist != null)
		{
			if (audioService != null)
			{
				// Without a bound service the autoplay request stays pending, and
				// onServiceConnected plays it instead.
				if (autoPlayTrack >= 0)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay starts here only when the service is stopped, or paused on
					// another list. Otherwise the flag is just consumed, and the service
					// connection handles the request.
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					{
						// Autoplay the requested track.
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else
				{
					if (autoPlayFirst)
					{
						boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
						{
							// Autoplay the first track.
							playTrackAt(0);
						}
						autoPlayFirst = false;
					}
				}
			}
		}
	}

	/**
	 * Marks the row as current, then starts it through the service. The item comes from the
	 * adapter; if the adapter cannot resolve the index, the method returns, though the current
	 * index has already moved. Without a service nothing is started.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the track
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}

		if (item == null)
		{
			return;
		}

		// Start playing the selected track.
		if (audioService != null)
		{
			// The whole playlist goes to the service first so that TRACK_INDEX refers to this
			// list; startPosition 0 starts the track at its beginning, and autoplay stays off.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
					.getClass());
			intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forgets the cached title view so that setTrackTitle looks it up again.
			trackTitleView = null;
			// If the connection is not up, the same play intent is used to bind;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Syncs the seek bar, the time labels, the title and the play/pause buttons with the service.
	 * When the service holds another list or is unbound, the bar is disabled, both times reset to
	 * 0:00 and the title reads no_track.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears seekBar; without a seek bar in the layout
		// the whole method does nothing.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title is shown only when there is no cached title view, no
					// status yet, or a status reading no_track, so a newer now-playing text from a
					// broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getCurrentTitle());
					}

					String curTimeText;
					final int current = audioService.getPosition();
					if (current != -1)
					{
						seekBar.setProgress(current);
						curTimeText = TimeFormatter.format(current);
					}
					else
					{
						seekBar.setProgress(0);
						curTimeText = "0:00";
					}
					setCurrentTimeText(curTimeText);

					String totalTimeText;
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						totalTimeText = TimeFormatter.format(duration);
					}
					else
					{
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					// While the service is playing, progressUpdater takes over and moves the bar
					// every second.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Progress set from code also calls this method, with fromUser false, so
						// only user drags seek. The time label follows the drag even when the
						// service plays another list, but only playback of this list is moved.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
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
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Means the service holds the same playlist as this screen, not that audio is playing. It is
	 * false while either side is null, and most receivers and controls depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}


	/**
	 * Reads the player type, binds the service unless a bind is already up or pending, registers
	 * the three local receivers if they are not registered yet, and redraws the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The bind intent carries the START action and PLAYER_TYPE 0.
			Intent intent = new Intent("com.mivorio.dev614087.app990880.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver field also serves as a registered flag: onStop unregisters it and sets it
		// to null, so a later onStart registers a fresh receiver.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app990880.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app990880.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio548510.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app990880.Audio548510.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers and drops the cached
	 * views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// If the playlist is expandable, and we aren't currently saving or expanding one, save this one.
		if (playlistExpandable)
		{
			if (!Audio548510_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that is still pending, because serviceBinding alone is
		// enough to trigger it.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so that the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Stop the refresh progress.
		disableRefreshAction();
	}

	/**
	 * Stops the blink timer and any metadata fetch, then drops the references held for the track
	 * info fetch and the service.
	 */
	@Override
	public void onDestroy()
	{
		blinkTimer.stop();
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Reconciles the cache service's record for every track with the files on storage and with the
	 * player's state, on the AsyncTask background thread. owner must be set before execute, and
	 * the task reads the owner's playlist and services without locking. It returns true when any
	 * record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio548510 owner;

		@Override
		protected final Boolean doInBackground(final Object... params)
		{
			boolean updated = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// When storage is unavailable, hasFile stays false below, so persisted records
				// lose their mark and downloaded ones go back to NONE.
				final boolean cacheAllowed = ConnectivityChecker.isStorageAvailable();
				final boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
				if (owner.audioService != null)
				{
					// We are active, so get the current player state.
					boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another list, an empty item is used, so item.matches
					// compares against that empty item instead of the service's track.
					final AudioItem activeItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							final boolean isPlaying = item.matches(activeItem);

							// Only tracks known to the cache service get the file and status
							// checks; the active-track update further down runs for every item.
							if (owner.cacheService.isTracked(uri))
							{
								// Find it in the cache and update status as needed if it's present.
								CacheItem cacheStatus = owner.cacheService.getCacheItem(uri);
								// A persisted record keeps its mark only while its file exists; a
								// missing file or an empty fileName clears it. Example: a
								// persisted record with fileName "a.dat" but no such file at
								// getLocalPath leads to setItemPersisted(uri, false) and updated =
								// true.
								if (cacheStatus.persisted)
								{
									// Verify we have the file.
									boolean hasFile = false;
									if (cacheAllowed)
									{
										if (owner.cacheService != null && cacheStatus.fileName != null && cacheStatus.fileName.length() > 0)
										{
											String filename = owner.cacheService.getLocalPath(cacheStatus.fileName);
											File file = new File(filename);
											hasFile = file.exists();
										}
									}

									if (!hasFile)
									{
										owner.cacheService.setItemPersisted(uri, false);
										updated = true;
									}
								}
								else
								{
									// A downloaded record that is not yet persisted becomes
									// persisted when its file exists and goes back to NONE when it
									// does not; in both cases the list must be redrawn.
									if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean hasFile = false;
										if (cacheAllowed)
										{
											if (owner.cacheService != null && cacheStatus.fileName != null && cacheStatus.fileName.length() > 0)
											{
												String filename = owner.cacheService.getLocalPath(cacheStatus.fileName);
												File file = new File(filename);
												hasFile = file.exists();
											}
										}

										if (hasFile)
										{
											// Set the item to be persisted.
											owner.cacheService.setItemPersisted(uri, true);
										}
										else
										{
											// Nothing left, mark the item as not present.
											owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										updated = true;
									}
								}

								// status comes from the record fetched before the updates above. A
								// queued download starts only when downloads are allowed and the
								// item is downloadable and not live.
								CacheItem.CacheState status = cacheStatus.state;

								// If something is queued, kick it off if we're ready
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										owner.cacheService.downloadFile(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isPlaying))
								{
									// A PLAYING or STREAMING record is marked STOPPED when its
									// track is not the service's current one, or when the service
									// is on another list.
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// See if we need to bump up the status.
							if (isSamePlaylist)
							{
								// Check if we need to update things for the active song.
								if (isPlaying)
								{
									// The active track's record mirrors the service: STREAMING or
									// PLAYING while playing, PAUSED while paused.
									CacheItem.CacheState uiStatus = CacheItem.CacheState.NONE;

									if (owner.audioService.isPlaying())
									{
										if (owner.audioService.isStreaming())
										{
											uiStatus = CacheItem.CacheState.STREAMING;
										}
										else
										{
											uiStatus = CacheItem.CacheState.PLAYING;
										}
									}
									else if (owner.audioService.isPaused())
									{
										uiStatus = CacheItem.CacheState.PAUSED;
									}
									else
									{
										// Any other service state leaves the record unchanged and
										// moves on to the next track.
										continue;
									}

									// Update the cache status to the current status.
									owner.cacheService.setItemStatus(uri, uiStatus);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// We are not active. The cache service is though, so get what we can.
					final int trackCount = owner.playlist.size();
					// Without a service only the file checks run; no record is moved to STOPPED or
					// to a playback state.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.cacheService.isTracked(uri))
							{
								// Find it in the cache and update status as needed if it's present.
								CacheItem cacheStatus = owner.cacheService.getCacheItem(uri);
								if (cacheStatus.persisted)
								{
									// Verify we have the file.
									boolean hasFile = false;
									if (cacheAllowed)
									{
										if (owner.cacheService != null && cacheStatus.fileName != null && cacheStatus.fileName.length() > 0)
										{
											String filename = owner.cacheService.getLocalPath(cacheStatus.fileName);
											File file = new File(filename);
											hasFile = file.exists();
										}
									}

									if (!hasFile)
									{
										owner.cacheService.setItemPersisted(uri, false);
										updated = true;
									}
								}
								else
								{
									if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean hasFile = false;
										if (cacheAllowed)
										{
											if (owner.cacheService != null && cacheStatus.fileName != null && cacheStatus.fileName.length() > 0)
											{
												String filename = owner.cacheService.getLocalPath(cacheStatus.fileName);
												File file = new File(filename);
												hasFile = file.exists();
											}
										}

										if (hasFile)
										{
											// Set the item to be persisted.
											owner.cacheService.setItemPersisted(uri, true);
										}
										else
										{
											// Nothing left, mark the item as not present.
											owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task, or one that changed nothing, skips the redraw.
			if (!isCancelled() && result)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void stopBlink()
	{
		// Does nothing until currentTimeView has been looked up, so before that the timer is not
		// stopped here.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playing and while the service holds this list. When both
		// buttons exist, exactly one of them is visible afterwards.
		boolean shouldShowPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (shouldShowPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (shouldShowPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		// onRetainCustomNonConfigurationInstance sets retainingConfig to true, and every pause
		// clears it.
		retainingConfig = false;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is written only when it is non-null, so onCreate reads null when no fetch
		// was pending.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog view only while track info is showing. Otherwise
		// TrackInfoScrollY is not written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", description);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Acts only for expandable lists. A manager status of EXPANDED restarts the expansion; a
	 * status of SAVED requests a load with one day (86,400,000 ms) as the maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus expanderStatus = Audio548510_PlaylistManager.readStatus(this);
			if (expanderStatus == PlaylistStatus.EXPANDED)
			{
				// Resume the expand process.
				expandPlaylist();
			}
			else if (expanderStatus == PlaylistStatus.SAVED)
			{
				// Possibly refresh the playlist.
				long updateThreshold = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(updateThreshold);
			}
		}
	}

	/**
	 * Called when the activity is recreated for a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
	{
		// -1 means no background colour, and the controls keep their own. The icon colour goes to
		// applyToolbarColors, where -1 selects the theme colour.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(iconColor);
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop need a bound service and do
	 * nothing without one.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current index after handing the playlist to the
				// service; with no playlist, index 0 is sent.
				intent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, prev and next go to the service. Otherwise only
			// the local current index moves and the rows redraw, so the newly selected row plays
			// on the next tap of play. With no playlist a toast reports it.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			switch (getRepeatMode())
			{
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
	 * handled decides whether the superclass sees the item; any case that leaves it false falls
	 * through to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();

		// Handle item selection
		switch (id)
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Uses the service's title and track URI when the service has a track. Otherwise
				// it uses describeItem on this list's current item. If both give nothing, it uses
				// the listening_to text with the app name.
				String messageText = "";
				if (audioService != null && audioService.hasTrack())
				{
					// Include track detail.
					String titleString = audioService.getCurrentTitle();
					if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track)))
					{
						messageText = getString(R.string.listening_to, titleString);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri())
					{
						if (messageText.length() > 0)
						{
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.currentIndex() != -1)
					{
						messageText = describeItem(playlist.getCurrentItem());
					}
				}

				if (messageText.length() == 0)
				{
					messageText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
				}

				// Show the share dialog.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll row is saved first so the list returns to it once the expanded list
				// arrives.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				// The two shuffle entries leave handled false, so the superclass also receives the
				// item and its result is returned.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_single:
			{
				// The repeat entries act only when a playlist is loaded; without one they fall
				// through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Hands a new list to the service while keeping the service's current track. It does nothing
	 * when there is no service or no list. A service list that is neither identical to the
	 * playlist field nor the same playlist as the new one is left alone. Otherwise the current
	 * index is carried over when needed, the service's playback state is copied in, and the new
	 * list replaces the service's.
	 */
	private void applyPlaylistFrom(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			// ensureReady runs before the comparisons below.
			Playlist.ensureReady();
			// The comparison is against the playlist field, which both callers have already set to
			// newPlaylist; an identical list skips the index carry-over.
			if (!servicePlaylist.isIdenticalTo(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}

				// Carry the current track over to the new list.
				int index = servicePlaylist.currentIndex();
				// The service's index is reused when it still points at the service's current
				// item. Otherwise the current item is searched for in the new list, first as an
				// item and then by URI. Example: service index -1 and the current item found at
				// row 2 make row 2 current. If the item is not found the result is -1,
				// isValidIndex rejects it, and the new list keeps its own index.
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
						{
							index = newPlaylist.indexOf(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes on the service's playback state, so the rows show what the
			// service is doing.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Completes the prompt started by handleStoragePermission. Codes 1 to 3 set the sound for the
	 * stored row only when the first result is granted. The pending code and row are cleared for
	 * every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code that handleSettingsPermission uses for the system write-settings
		// screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// With the grant in place, the flow continues to the storage permission step for
				// the stored sound type and row; a refusal clears both fields.
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
				{
					handleStoragePermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only the three sound types are valid and any other value throws, so callers pass only
	 * TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the item is not a live stream, and, for ringtones only, that the device has
	 * telephony. The first failed check shows a toast and stops. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setItemAsSound(int songIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem selectedPart = null;
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range row leaves item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(songIndex))
				{
					item = playlist.getItem(songIndex);
				}
				selectedPart = item;
				if (selectedPart != null)
				{
					if (selectedPart.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasPhoneService())
					{
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_ITEM", selectedPart);
					intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev614087.app990880.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Null or empty text shows nothing.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to this list and to the service's list and redraws the button. The
	 * mode is saved under PREF_PLAYLIST_MODE so that getShuffleMode returns it next time. A toast
	 * appears only for a non-empty message, and the menu path passes null to show none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Save the shuffle mode on the playlist.
		if (playlist != null)
		{
			// Turning shuffle on reorders this list right away; turning it off only changes the
			// mode and keeps the current order.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;

			// If we turned shuffle on and the lists aren't the same, shuffle.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// The service's list is shuffled too, unless sharesOrderWith reports that it
					// already follows this list's order. With no local list, the service's list is
					// always shuffled.
					if (!audioServicePlaylist.sharesOrderWith(playlist))
					{
						audioServicePlaylist.shuffle();
					}
				}
				else
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		// Update the shuffle indicator
		updateShuffleIndicator(mode);

		// Make shuffle mode sticky
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Follows the same flow as setShuffleMode, for repeat. The service, this list, the indicator
	 * and the PREF_REPEAT_MODE preference all get the new mode, and a non-empty message becomes a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the repeat indicator
		updateRepeatIndicator(mode);

		// Make repeat mode sticky
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Request a content ad to be shown here
		final LinearLayout contentAds = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAds);
	}

	/**
	 * The share item becomes an always-shown action when showShareAction is set. The refresh item
	 * stays only when needRefreshAction is true, and it is kept in refreshMenuItem. A spinner
	 * requested before the menu existed is turned on at this point.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Show the refresh button
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				enableRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Also cancels a deferred spinner request, so a menu created later will not start it.
	 */
	private void disableRefreshAction()
	{
		// Stop the refresh progress on the menu item.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shows the spinner as the item's action view. Before the menu exists, it sets
	 * startProgressWhenReady instead, so onCreateOptionsMenu shows the spinner later; that flag is
	 * saved with the instance state.
	 */
	private void enableRefreshAction()
	{
		// Show the refresh progress, or remember to once the menu item exists.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Each time the menu is shown, checks the radio entries that match the current shuffle and
	 * repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int optionId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subMenuItem = subMenu.findItem(optionId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (repeat)
				{
					case ONE_TRACK:
						optionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						optionId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subMenuItem = subMenu.findItem(optionId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the share text for one item. A non-empty title is followed by whichever of artist,
	 * album and year exist, in that order inside parentheses, and then by the URI when present.
	 * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)", then a
	 * space and the URI. With no title, the URI alone is used. The result is wrapped in the
	 * listening_to string, or is empty when nothing was found.
	 */
	private String describeItem(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			trackName = item.title;
			if (trackName == null || trackName.length() <= 0)
			{
				trackName = "";
				if (item.uri != null && item.uri.length() > 0)
				{
					trackName = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					trackName = trackName + " (";
					if (hasArtist)
					{
						trackName = trackName + artist;
						if (hasAlbum)
						{
							trackName = trackName + ", " + album;
						}
						if (hasYear)
						{
							trackName = trackName + ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							trackName = trackName + album;
							if (hasYear)
							{
								trackName = trackName + ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								trackName = trackName + year;
							}
						}
					}

					trackName = trackName + ")";
				}

				// If URI available, add it.
				if (item.hasUri())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
		}

		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	/**
	 * A null URI never counts as new, and neither does the URI stored in lastBadHtml; in both
	 * cases onPrepareDialog shows the info without fetching.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows track info, and dialog 3 is the indeterminate progress dialog shown while
	 * that info is fetched; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				// A new view is inflated each time the dialog is created, and trackInfoView points
				// at the newest one for onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing with OK or by cancelling clears showingTrackInfo, so the
								// dialog is not filled again after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				dialog = alertDialog;
				break;
			}
			case 3:
			{
				final ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling while a task runs cancels that task and removes the dialog,
						// so the next showDialog(3) builds a fresh one. With no running task,
						// nothing else changes.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							Audio548510.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Receives a stream's metadata result. It clears the fetch state at once and posts the dialog
	 * work to handler, which runs it on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		pendingItem = null;
		metadataTask = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String newline = System.getProperty("line.separator");

					String title = item.title;

					// Station details are added only when the info is non-null and is not the
					// ShoutcastInfo.empty() instance; the comparison is by reference.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						if (shoutcastInfo.getName().length() > 0)
						{
							// A non-empty station name is appended after two line separators: the
							// track title, a blank line, then the name.
							title = item.title + newline + newline + shoutcastInfo.getName();
						}

						// The details form five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						title = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared for stream info, and the scroll offset
					// starts at the top.
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					description = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * These package-level hooks let the separate callback classes clear this activity's fetch
	 * state.
	 */
	void clearPendingItem()
	{
		pendingItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearMetadataTask()
	{
		metadataTask = null;
	}

	/**
	 * For dialog 2, fills the track info view from the saved fields. For dialog 3, starts the
	 * metadata fetch for pendingItem; this runs on every showDialog(3).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Show the track info dialog.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty title falls back to the track_has_no_title string. Each section
					// below hides its heading, divider line and text when its value is null or
					// empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView
						.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView
						.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView
						.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView
						.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (description != null && description.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(description);
						textView.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable, so it runs after the
						// scroll view has laid out its new content. Only the description section
						// restores scrolling.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Kick off the track info detail request.
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				if (item.type.isLive())
				{
					// If the URL hasn't changed, show what we have. Otherwise,
					// kick off a new request.
					boolean isNewHtml = isNewHtml(item.uri);
					// A live item whose URL matches lastBadHtml, or that has no URL, shows the
					// track with empty stream info and starts no request.
					if (!isNewHtml)
					{
						// Just show the existing result.
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					pendingItem = item;

					// Stream info comes from a ShoutcastMetadataTask run on the item URL, and its
					// callback class reports back to this activity.
					ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio548510_ShoutcastInfoCallback(this, item));
					metadataTask = task;
					task.execute(item.uri);
				}
				else
				{
					pendingItem = item;

					InfoCallback callback = new Audio548510_TrackInfoCallback(this, item);

					// Non-live items are read from the app's assets or fetched from their URL by a
					// remote task; both report to the same callback.
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;
						try
						{
							String filename = item.uri;
							// The asset path is the playlist folder plus "/" plus the item URI, or
							// the URI alone when the folder is null or empty. Example: folder
							// "sounds" and URI "a.mp3" give "sounds/a.mp3".
							String path = playlist.folder;
							if (path != null && !"".equals(path))
							{
								path += "/" + filename;
							}
							else
							{
								path = filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// When the asset cannot be opened, the fetch state is cleared and the
							// fallback runnable is posted instead of a result.
							metadataTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio548510_TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						metadataTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, the failure runnable is posted.
				if (handler != null)
				{
					handler.post(new Audio548510_TrackInfoFailure(this));
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		// Start playing the selected track.
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and its item id for the row, and onContextItemSelected decodes both. An
	 * invalid row builds no menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a device with telephony.
		if (showRingtoneMenu && hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row that built the menu; -1 means no row, and that case goes to the
		// superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int type = item.getGroupId();
		switch (type)
		{
			case 6: // Track info
			{
				if (playlist != null)
				{
					AudioItem itemAt = playlist.getItem(index);
					if (itemAt != null)
					{
						// pendingItem must be set before showDialog, because onPrepareDialog(3)
						// starts the fetch from it.
						pendingItem = itemAt;
						showDialog(3);
					}
				}
				break;
			}
			case 1: // Ringtone
			{
				if (showRingtoneMenu)
				{
					// When system settings may be written, the flow goes straight to the storage
					// permission step. Otherwise the settings grant is requested first, and the
					// flow returns through onActivityResult.
					if (canWriteSettings())
					{
						handleStoragePermission(1, index);
					}
					else
					{
						handleSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: // Notification sound
			{
				if (showNotificationMenu)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(2, index);
					}
					else
					{
						handleSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: // Alarm sound
			{
				if (showAlarmMenu)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(3, index);
					}
					else
					{
						handleSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: // Share
			{
				if (showShareMenu)
				{
					// sendIntent stays null after an error toast, so nothing is started.
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem itemAt = playlist.getItem(index);
						if (itemAt != null)
						{
							String title = describeItem(itemAt);
							if (title.length() == 0)
							{
								title = getString(R.string.listening_to, ActivityUtils.getAppName(this, appNameId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, title);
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
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Play and resume both start the row through playTrackAt.
			case 14: // Play
			case 15: // Resume
			{
				playTrackAt(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause
			{
				if (audioService == null)
				{
					break;
				}

				// Get the state. If not playing this, ignore
				boolean samePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
						.getPlaylist())) && playlist.isCurrentIndex(index);

				// Acts only when the service holds this list and the row is that list's current
				// index.
				if (samePlaylist)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: // Stop
			{
				if (audioService == null)
				{
					break;
				}

				boolean samePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
						.getPlaylist())) && playlist.isCurrentIndex(index);

				if (samePlaylist)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: // Reset
			{
				if (audioService == null || playlist == null)
				{
					break;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist()) && playlist.isCurrentIndex(index);
				// bookmarkReset ends up false only when the row is not the service's current one
				// and no cache service is bound; the list is then not redrawn.
				boolean bookmarkReset = true;
				if (samePlaylist)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Reset the player
					audioService.seekTo(0);

					// For the active row, the player seeks to 0 and, when a cache service is
					// bound, the saved progress is cleared.
					if (cacheService != null)
					{
						// Remove bookmark
						cacheService.setItemProgress(playlist.uriAt(index), 0);

					}
				}
				else
				{
					if (cacheService != null)
					{
						// Remove bookmark
						cacheService.setItemProgress(playlist.uriAt(index), 0);
					}
					else
					{
						bookmarkReset = false;
					}
				}

				if (bookmarkReset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 12: // Download only
			{
				if (playlist != null)
				{
					AudioItem itemAt = playlist.getItem(index);
					if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLive())
					{
						// If we are provided the cache service, download the item directly.
						// Otherwise, send an intent to the cache service to download it.
						if (cacheService == null)
						{
							// Without a bound cache service, the download is sent as an intent to
							// AudioCacheService with autoplay off.
							Intent intent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", itemAt.uri);
							intent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							cacheService.downloadFile(itemAt.uri);
						}
					}
				}
				break;
			}
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem itemAt = playlist.getItem(index);
					if (itemAt != null && itemAt.isDownloadable())
					{
						// Use the play intent to start playing this item when done.
						if (itemAt.type.isLive())
						{
							// Live streams can't be downloaded.
						}
						else
						{
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the system keeps it apart from other pending intents aimed at the
							// same service.
							int pendingRequestCode = IdGenerator.nextId();
							Playlist playlist = this.playlist;
							String title = itemAt.title;
							Intent playIntent = new Intent("com.mivorio.dev614087.app990880.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_MANAGER_PREFIX", Audio548510_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev614087.app990880.extra.TITLE", title);
							}

							// Let the service load the playlist when it needs it.
							Intent loadPlaylistIntent = Audio548510_PlaylistManager.buildLoadIntent
									(this, "Audio548510_playlist.json");
							// The nested loader PendingIntent lets the audio service reload this
							// playlist file through the manager when it needs the list.
							PendingIntent playlistLoader = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0);

							playIntent.putExtra("com.mivorio.dev614087.app990880.extra.PLAYLIST_LOAD_INTENT", playlistLoader);
							// Wraps the play request, which carries the row, player type 0, the
							// playlist id, the manager prefix, the title and the loader.
							PendingIntent notificationIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);
							if (notificationIntent != null)
							{
								// A bound cache service starts the download directly with this
								// intent; otherwise the DOWNLOAD intent carries it, with AUTOPLAY
								// set to true.
								if (cacheService != null)
								{
									// The service plays the pending intent on completion.
									cacheService.startDownload(itemAt.uri, false, true, notificationIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", itemAt.uri);
									intent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev614087.app990880.extra.AUTOPLAY_INTENT", notificationIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			case 19: // Delete
			{
				if (playlist != null)
				{
					AudioItem itemAt = playlist.getItem(index);
					if (itemAt != null)
					{
						// If we are provided the cache service, delete the file directly.
						// Otherwise, send an intent to the cache service to delete it.
						if (cacheService != null)
						{
							cacheService.deleteFromCache(itemAt.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev614087.app990880.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614087.app990880.extra.FROM_URI", itemAt.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: // Cancel download
			{
				if (playlist == null)
				{
					break;
				}

				// Cancelling a download needs a bound cache service; without one nothing happens.
				if (cacheService != null)
				{
					AudioItem itemAt = playlist.getItem(index);
					if (itemAt != null)
					{
						cacheService.cancelDownload(itemAt.uri);
					}
				}

				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
}
