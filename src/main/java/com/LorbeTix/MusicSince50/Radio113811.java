/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, previous and next Intents and hearing back through local
 * broadcasts that AudioServiceReceiver turns into title, time, button and blink updates. The
 * playlist is built directly from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Radio113811_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * applies. Receivers are registered in onStart and removed in onStop. Item context menus add
 * track-info dialogs filled by background tasks, sharing, cache downloads and setting a track as a
 * system sound after permission checks.
 */
package com.LorbeTix.MusicSince50;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Activity that receives its own button clicks, list item clicks and item context menus through
 * the listener interfaces it implements; the fields below hold the local playlist, the bound
 * services and the dialog state that must survive recreation.
 */
public class Radio113811 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id and
	 * onPrepareDialog fills it every time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;
	// variables
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the track resources need expanding by the playlist manager; onStop saves the
	 * playlist to the JSON file and onRestart reloads it only when this is true.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	/**
	 * Track-info dialog contents, kept in fields and written in onSaveInstanceState so
	 * onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	boolean showingTrackInfo = false;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched while the progress dialog is up; when it comes back from
	 * saved state, onCreate treats the dialog as showing and loads the playlist with a zero max
	 * age.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	private boolean configChanging = false;
	/**
	 * URL of the last live-stream metadata request that failed with code -3 or -1; hasNewHtml
	 * returns false for it, so the next info request for that stream skips the fetch and shows the
	 * dialog without metadata.
	 */
	volatile String lastBadHtml;
	private static boolean firstRun = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * autoPlayPending asks for track 0 once both playlist and service are ready; autoPlayTrack, -1
	 * for none, names a specific track from the launching Intent and takes precedence. Whichever
	 * of onServiceConnected or refreshPlaylistView runs with both ready consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * refreshSpinning records a refresh spin asked for before the options menu existed, which
	 * onCreateOptionsMenu then starts; needRefresh decides whether the refresh item stays in the
	 * menu at all.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	private boolean needRefresh;
	// variables needed for playback
	private AudioService audioService;
	/**
	 * bindRequested keeps onStart from binding again while an earlier bind has not yet connected;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Read from the player-type preference in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Context-menu switches: the ringtone, notification and alarm entries start off and share
	 * starts on; shareInMenu turns the share options item into a toolbar action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Sound request carried across the permission dialogs: type 1, 2 or 3 for ringtone,
	 * notification or alarm, plus the playlist index; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	private int rotation = -1;
	private Toast toast = null;
	private int themeColor = 0xdfffffff;
	private int toolbarColor;
	private int accentColor = 0xdfffffff;
	// UI variables
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private String statusText; // track name or error message
	private boolean titleBlinkOn = false;
	/**
	 * Flips the time view between visible and invisible on each tick, so the elapsed time flashes
	 * while the blinker runs after a pause; stopping the blinker does not restore visibility,
	 * which is why callers set VISIBLE right after stop().
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Main-thread handler used to post dialog changes out of fetch callbacks and out of
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position and reposts itself one second later only while the service is
	 * playing, so the polling ends on its own once playback stops. A position of -1 shows 0:00. It
	 * posts on the seek bar when one is cached and otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int t = audioService.getPosition();
					if (t != -1) {
						seekBar.setProgress(t);
						setCurrentTimeText(TimeFormatter.format(t));
					} else {
						seekBar.setProgress(t);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int t = audioService.getPosition();
					if (t != -1) {
						setCurrentTimeText(TimeFormatter.format(t));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect, takes the service from the binder's reference, refreshes the now-playing UI and
	 * reconciles playlists: an empty service receives the local playlist, while a service already
	 * holding an equal playlist lends its instance to the activity and the adapter so both share
	 * one current index. Any pending auto-play then runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if (audioService != null) {
				// if there's a local playlist and it's active (matches the playlist in the audio service), start blinking
				if (isCurrentPlaylistActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				// if there's currently no playlist in the service, sync the local one to the service
				Playlist generalPlaylist = audioService.getPlaylist();
				if (generalPlaylist == null || generalPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(generalPlaylist)) {
					// the service already plays this playlist, so take over its copy
					playlist = generalPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(generalPlaylist);
				}
				// Auto-play only when it would not interrupt anything: the service is stopped, or
				// paused on a different playlist. Example: paused on this same playlist gives
				// false, so the request is dropped rather than restarting the track. The request
				// is cleared either way.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private MetadataLoader cacheBindTask;
	private AudioCacheService cacheService;
	/**
	 * Cache service connection: on connect it selects the shared audio_cache.dat file and merges
	 * this screen's own cache file into it; on disconnect it clears the bound flag and the bind
	 * task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio113811_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBindTask = null;
		}
	};
	private CacheSyncTask cacheSyncTask;
	/**
	 * Theme index used to look up the app name for the fallback share text; onCreate computes it
	 * while it is still -1.
	 */
	int appIconId = -1;

	/**
	 * Sets the chosen item as a system sound once WRITE_EXTERNAL_STORAGE is granted. Without the
	 * permission it either shows a rationale dialog first or requests directly, using the sound
	 * type as request code so onRequestPermissionsResult can map 1, 2 or 3 back to a
	 * RingtoneManager type. The pending fields stay set until that answer, and are cleared on
	 * refusal, cancel or after a direct grant.
	 */
	private void applySoundWithPermission(int pendingRingtoneType, int pendingRingtoneIndex) {

		this.pendingRingtoneType = pendingRingtoneType;
		this.pendingRingtoneIndex = pendingRingtoneIndex;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio113811.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Radio113811.this.pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Radio113811.this.pendingRingtoneType = -1;
							Radio113811.this.pendingRingtoneIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio113811.this.pendingRingtoneType = -1;
						Radio113811.this.pendingRingtoneIndex = -1;
					}
				});
				return;
			} else {
				// No explanation needed; request the permission, using the ringtone type as request code
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingRingtoneType);
			}
		} else {
			// permission is granted
			switch (pendingRingtoneType) {
			// Example: type 2 with index 5 sets playlist item 5 as the notification sound; any
			// other type value sets nothing but still clears the pending fields below.
			case 1:
				startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			this.pendingRingtoneType = -1;
			this.pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Builds the share label from the title followed by the non-empty artist, album and year in
	 * parentheses, then the URI for remote items. Example: title Song, artist A, no album, year
	 * 1999 gives Song (A, 1999). With no title the URI alone is used, with neither the name is
	 * empty, and the result is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
					title += " (";
				if (hasArtist) {
					title += artist;
					if (hasAlbum)
						title += ", " + album;
					if (hasYear)
						title += ", " + year;
				} else if (hasAlbum) {
					title += album;
					if (hasYear)
						title += ", " + year;
				} else if (hasYear) {
					title += year;
				}
				if (hasArtist || hasAlbum || hasYear)
					title += ")";
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackName = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		String t = getString(R.string.listening_to, trackName);
		return t;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission; if the permission is now granted, the pending sound request
	 * continues into the storage-permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
					applySoundWithPermission(pendingRingtoneType, pendingRingtoneIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control buttons. Play hands the local playlist to the service before starting, which makes
	 * this playlist the active one. Prev and next go through the service only when it already
	 * holds this playlist; otherwise they just move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
				startService(i);
				final String eventName = getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistActive()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle; getPlaylistMode reads the local playlist
			// first, then the service.
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles repeat from off to one track to all tracks and back to off; with no playlist
			// the cycle starts from off.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			}
		}
	}

	/**
	 * Builds the item menu. Each entry's group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and its item id carries the list position, which
	 * onContextItemSelected reads back. The ringtone entry also needs a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isCellularPhone())
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id, using the item id as the playlist index; a NO_POSITION id and
	 * unknown groups fall through to the superclass, handled groups return true. The sound entries
	 * first check the write-settings permission, then go on to the storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case 6:
			// track info
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					// onPrepareDialog reads pendingTrackItem when the progress dialog is shown and
					// starts the fetch for it.
					pendingTrackItem = playlistItem;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}
			break;
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					applySoundWithPermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					applySoundWithPermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					applySoundWithPermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			// share
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						String trackName = buildTrackLabel(playlistItem);
						if (trackName.length() == 0)
							trackName = getString(R.string.listening_to, ColorHelper.getAppName(this, appIconId));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
		case 12:
			// download
			if (playlist != null) {
				final AudioItem playlistItem = playlist.getItem(index);
				// Only downloadable items that are not live streams are fetched; a bound cache
				// service is called directly, otherwise the cache service is started with a
				// DOWNLOAD Intent.
				if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent i = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", playlistItem.uri);
						i.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
						startService(i);
					} else {
						cacheService.download(playlistItem.uri);
					}
				}
			}
			break;
		case 11:
			// download and play
			if (playlist != null) {
				final AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
					// Download then play: the play Intent carries the track index, playlist id,
					// manager prefix, an optional title and a PendingIntent that loads the saved
					// JSON playlist, and is itself wrapped in a PendingIntent handed to the cache
					// service with the download. Distinct RequestCodes.next() values keep the
					// system from treating the two PendingIntents as one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = playlistItem.title;
					Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null)
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
							Radio113811_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
					Intent loadIntent = Radio113811_PlaylistManager.createLoadIntent(this, "Radio113811_playlist.json");
					PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						if (cacheService != null) {
							cacheService.downloadItem(playlistItem.uri, false, true, playPendingIntent);
						} else {
							Intent i = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", playlistItem.uri);
							i.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
							i.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(i);
						}
						final String eventName = getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 13:
			// cancel download
			if (playlist != null) {
				if (cacheService != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.uri);
					}
				}
			}
			break;
		case 19:
			// delete from cache
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (cacheService == null) {
						Intent i = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", playlistItem.uri);
						startService(i);
					} else {
						cacheService.deleteItem(playlistItem.uri);
					}
				}
			}
			break;
		case 14:
		case 15:
			// Groups 14 and 15 both play the chosen track.
			playTrack(index);
			final String eventName = getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this playlist and the chosen row is its
		// current track.
		case 16:
			// pause
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		// Rewind seeks to 0 when the row is the current track of the active playlist, and resets
		// the item's cached size to 0 whenever a cache service is bound; the list is redrawn only
		// if one of these happened.
		case 18:
			// rewind to the start of the track
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemSize(playlist.getUri(index), 0);
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates radio_controls into the stub, wires the buttons and the list, then restores
		// dialog and refresh state before deciding how to obtain the playlist.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio113811_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingTrackInfoFirst = false;
		if (appIconId == -1) {
			appIconId = ColorHelper.getThemeIndex(this);
		}
		// A pending info item in the saved state means the fetch was interrupted, so it counts as
		// showing track info when choosing the playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfoFirst = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				showingTrackInfoFirst = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent localIntent = getIntent();
		if (localIntent != null) {
			// The launch Intent's auto-play track applies only on a fresh start, so a rotation
			// does not restart playback; autoPlayPending is likewise set only on a fresh start not
			// opened from a notification.
			if (savedInstanceState == null) autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = localIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// if playlist is loading or expanding, do nothing else
		if (!Radio113811_PlaylistManager.isLoadingOrExpanding(this)) {
			// check to see if the playlist is expanded already
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113811_track_types, R.array.Radio113811_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Max age for the saved playlist file: 86400000 ms is 24 hours (24 x 60 x 60 x
				// 1000); it is 0 when track info is or was being shown.
				long maxAge = showingTrackInfo ? 0 : 86400000L;
				if (showingTrackInfoFirst)
					maxAge = 0;
				startLoadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built in place from the track arrays and shown at
				// once, with no round trip through the playlist manager.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio113811/radio_playlist_35";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Radio113811_track_files,
						R.array.Radio113811_track_titles, R.array.Radio113811_track_descriptions,
						R.array.Radio113811_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.playbackOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the refresh flags are recomputed only on a fresh start,
			// and the refresh spin starts if it is expanding; the playlist itself arrives later by
			// broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113811_track_types,
						R.array.Radio113811_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio113811_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 derives the control tint from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColor(-1);
	}

	/**
	 * Both listeners of the info dialog clear showingTrackInfo so a dismissed dialog is not saved
	 * as open; cancelling the progress dialog cancels the running fetch, when one exists, and
	 * drops the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case PROGRESS_DIALOG_ID:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(PROGRESS_DIALOG_ID);
					}
				}
			});
			return pd;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share becomes a toolbar action or is removed according to shareInMenu. The refresh item is
	 * kept only when needRefresh, and a spin asked for before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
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
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	/**
	 * Cancels any info fetch and drops the service reference; the binding itself is released in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Options items. The repeat and shuffle entries pass a null message, so no toast appears; the
	 * shuffle entries leave result false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		String message = null;
		if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			final String eventName = getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				result = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, message);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, message);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			result = true;
		} else if (id == R.id.share) {
			// Share text prefers the service's now-playing text when the service is active,
			// skipping the no_track placeholder and appending the URI of a remote current item;
			// otherwise it uses the local current track's label, and finally the app name.
			String trackName = "";
			if (audioService != null && audioService.isActive()) {
				String autoName = audioService.getNowPlayingText();
				if (autoName != null && autoName.length() > 0
						&& !autoName.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, autoName);
				}
				AudioItem autoItem = audioService.getCurrentItem();
				if (autoItem != null && autoItem.isRemote()) {
					if (trackName.length() > 0)
						trackName += " ";
					trackName += autoItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				trackName = buildTrackLabel(currentItem);
			}
			if (trackName.length() == 0)
				trackName = getString(R.string.listening_to, ColorHelper.getAppName(this, appIconId));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(sendIntent);
			result = true;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track on every pause; configChanging is set in
	 * onRetainCustomNonConfigurationInstance and reset here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Fills the dialogs each time they are shown. In the info dialog, every section whose value is
	 * null or empty hides its heading, divider line and text together.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted Runnable so it runs after
						// the text just set has been laid out.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
			break;
		case PROGRESS_DIALOG_ID:
			// Starts the fetch for pendingTrackItem. Live streams query stream metadata unless
			// their URL is the last one that failed; other items read their tags from the bundled
			// asset or from the URL. Each path hands its result to showTrackInfo or to
			// onTrackInfo, which remove this dialog and show the info dialog.
			AudioItem playlistItem = pendingTrackItem;
			if (playlistItem != null) {
				final AudioItem finalItem = playlistItem;
				if (playlistItem.type.isLiveStream()) {
					// shoutcast metadata
					if (hasNewHtml(playlistItem.uri)) {
						pendingTrackItem = playlistItem;
						RemoteInfoTask t = new RemoteInfoTask(new RemoteInfoTask.LoadCallback() {
						    @Override
						    public void onLoaded(StreamMetadata metadata) {
						        showTrackInfo(finalItem, metadata);
						    }

						    @Override
						    public void onError(String url, int code) {
						        // A page without a status line (codes -3 and -1) keeps its address.
						        if (code == -3 || code == -1) {
						            lastBadHtml = url;
						        }
						        showTrackInfo(finalItem, StreamMetadata.empty());
						    }
						});
						trackInfoTask = t;
						t.execute(new String[] { playlistItem.uri });
					} else {
						showTrackInfo(playlistItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = playlistItem;
					// Callback for file-based items: fills the dialog fields from the item and the
					// tag info with an empty shoutcast section, then swaps the progress dialog for
					// the info dialog.
					TrackInfoCallback finalHandler = new TrackInfoCallback() {
					    @Override
					    public void onTrackInfo(TrackInfo info) {
					        trackInfoTask = null;
					        pendingTrackItem = null;
					        removeDialog(PROGRESS_DIALOG_ID);
					        trackInfoTitle = finalItem.title;
					        trackInfoShoutcast = "";
					        trackInfoDescription = finalItem.description;
					        // A null result leaves artist, album and year empty.
					        trackInfoArtist = info != null ? info.artist : "";
					        trackInfoAlbum = info != null ? info.album : "";
					        trackInfoYear = info != null ? info.year : "";
					        trackInfoScrollY = 0;
					        showingTrackInfo = true;
					        showDialog(TRACK_INFO_DIALOG_ID);
					    }
					};
					if (playlistItem.isAsset()) {
						// use AssetFileDescriptor
						AssetInfoTask t = new AssetInfoTask(finalHandler);
						trackInfoTask = t;
						try {
							final String fileAsset = playlistItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Assets under a playlist folder are opened as folder/uri; a null or
							// empty folder uses the URI as the asset path.
							final String folderFileAsset = folder == null || "".equals(folder) ? fileAsset
									: folder + "/" + fileAsset;
							AssetFileDescriptor fd = getAssets().openFd(folderFileAsset);
							t.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(finalItem, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						// use url
						FetchTrackInfoTask t = new FetchTrackInfoTask(finalHandler);
						trackInfoTask = t;
						t.execute(new String[] { playlistItem.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on a later pass of the main loop instead of from inside its own
				// preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG_ID);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's saved status decides the refresh: EXPANDED expands
	 * again, SAVED reloads the JSON file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio113811_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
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

	/**
	 * Marks that this instance is being retained across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys onCreate reads back, taking the info dialog's scroll offset from the
	 * live view when it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START Intent unless already bound or a bind is pending, and
	 * registers receivers for service, ringtone and playlist-manager broadcasts; the null checks
	 * on the receiver fields keep each from being registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent i = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updateNowPlayingUi();
	}

	/**
	 * Mirror of onStart. The playlist is saved unless the manager is already saving or expanding;
	 * the cached title view and seek bar are cleared so they are looked up again, and the refresh
	 * spin stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio113811_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbind service (but don't shut down)
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Swatch colours from the toolbar; -1 means no colour, so the left one leaves the controls
	 * background alone and the right one falls back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchLeft, int swatchRight) {
		if (swatchLeft != -1) {
			toolbarColor = swatchLeft;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatchRight);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Picks the control tint: the given colour, or with -1 the toolbar theme's text colour,
	 * keeping the previous tint when no toolbar theme exists. The accent colour is derived from it
	 * when a toolbar theme exists, and the tint is applied to play, pause, stop, title and time
	 * views.
	 */
	private void applyThemeColor(int rightColor) {
		int tv = this.themeColor;
		if (rightColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tv = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			tv = rightColor;
		}
		this.themeColor = tv;
		this.accentColor = tv;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tv);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(tv, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tv, PorterDuff.Mode.SRC_IN);
		}
		TextView itv = (TextView) findViewById(R.id.track_title);
		if (itv != null) {
			itv.setTextColor(tv);
		}
		itv = (TextView) findViewById(R.id.time_current);
		if (itv != null) {
			itv.setTextColor(tv);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(tv, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts SetRingtoneService for a valid, non-live item when external storage is mounted; the
	 * ringtone type also needs telephony, while notification and alarm sounds do not. Each failure
	 * shows a toast, most of them naming the sound type.
	 */
	private void startSetRingtone(int pendingRingtoneIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem podcastItem = null;
				if (playlist.isValidIndex(pendingRingtoneIndex))
					podcastItem = playlist.getItem(pendingRingtoneIndex);
				if (podcastItem != null) {
					if (podcastItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", podcastItem);
						intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void playTrack(int trackIndex) {
		// This will start playback for the given track as part of a (possibly new) playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter, so nothing plays before refreshPlaylistView has
		// attached one; the service receives the playlist before the play Intent so the track
		// index refers to it.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// sync playlist to service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
			startService(i);
			// Clearing the cached title view makes updateNowPlayingUi set the new title; if the
			// service is not bound, the same Intent is used to bind and onServiceConnected
			// refreshes the UI.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText is saved across recreation and checked against the no_track placeholder when
	 * playback stops.
	 */
	private void setTrackTitle(String trackName) {
		statusText = trackName;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackName);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Returns radio_event: the lowercased type name plus a suffix.
	 */
	private static String getEventName() {
		String eventType = "Radio";
		eventType = eventType.toLowerCase() + "_event";
		return eventType;
	}

	/**
	 * Repeat mode given to loaded and expanded playlists; it is fixed at OFF.
	 */
	private static Playlist.RepeatMode getRepeatModeNow() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Asks the playlist manager to expand the resource tracks: a playlist without tracks carrying
	 * the name, id and order is placed in the manager's static slot, the Intent carries the
	 * resource ids and file name, and saving after expanding is requested. The refresh spin runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio113811_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.name = "Radio113811/radio_playlist_35";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.playbackOrder = getPlaylistMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.id = this.getClass().getName();
		Radio113811_PlaylistManager.setLoadedPlaylist(b.build());
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio113811_track_files);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio113811_track_titles);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio113811_track_descriptions);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio113811_track_types);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
				"Radio113811_playlist.json");
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Attaches an adapter on the first call and otherwise swaps its playlist, restores the saved
	 * scroll, then runs a pending auto-play under the same stopped-or-paused-elsewhere rule as
	 * onServiceConnected, which needs both playlist and service.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio113811));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				// if stopped, or paused on a different playlist, switch to this one
				if (isStopped || (isPaused && !playlistsAreSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				// if stopped, or paused on a different playlist, switch to this one
				if (isStopped || (isPaused && !playlistsAreSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order comes from the local playlist, then from the service, then defaults to SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playbackOrder;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaybackOrder();
			} else {
				playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Sets the order on both the local and the service playlist, persists it under PLAYLIST_MODE
	 * with a synchronous commit, and toasts a non-empty message.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playbackOrder.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets repeat on the service and the local playlist, persists it under REPEAT_MODE with a
	 * synchronous commit, and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses a single Toast so rapid toggles replace its text instead of queueing new toasts.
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
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * the activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager returns -1 when no row is fully visible, which is saved as 0.
			if (i == -1)
				i = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", i);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The local playlist counts as active when the bound service holds an equal playlist;
	 * now-playing updates, the play/pause swap and AudioServiceReceiver are gated on this.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean result = audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as not a phone.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when a cache service is bound and a file exists at the path it reports for the
	 * non-empty name.
	 */
	private boolean fileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service without losing its place. If the service holds
	 * an equal playlist that is not the current local one, its current track is found in the new
	 * list by index when that still points at the playing item, else by item, else by URI.
	 * Example: index 4 no longer holds the playing item, which sits at 6 in the new list, so 6
	 * becomes current. A service playlist unlike the new one is left untouched.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// check if the service is playing from a playlist previously synced from the activity playlist
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist))
						return;
					int serviceTrackPosition = serviceList.getCurrentIndex();
					if (serviceTrackPosition == -1
							|| !AudioItem.areSame(serviceList.getItem(serviceTrackPosition), audioService.getCurrentItem())) {
						AudioItem autoItem = audioService.getCurrentItem();
						if (autoItem != null) {
							serviceTrackPosition = newPlaylist.indexOf(autoItem);
							if (serviceTrackPosition == -1)
								serviceTrackPosition = newPlaylist.indexOfUri(autoItem.uri);
						} else {
							serviceTrackPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackPosition))
						newPlaylist.setCurrentIndex(serviceTrackPosition);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Remembers the sound request, then offers the system write-settings screen for this package;
	 * the answer comes back through onActivityResult with request code 50, and declining or
	 * cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install time, so the check passes.
		boolean result = Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
		return result;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener continueListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, continueListener).setNegativeButton(android.R.string.cancel, continueListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Clears the fetch state and shows the info dialog through the handler. With real metadata the
	 * title gains the current song title after a blank line, and the shoutcast section lists
	 * online status, current and unique listeners, peak, maximum and bitrate;
	 * StreamMetadata.empty() is compared by identity and gives title and description only.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler == null)
			return;
		final AudioItem finalItem = item;
		final StreamMetadata finalMetadata = metadata;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(PROGRESS_DIALOG_ID);
				String trackInfo = "";
				if (finalMetadata != null && finalMetadata != StreamMetadata.empty()) {
					String lineSeparator = System.getProperty("line.separator");
					trackInfoTitle = finalMetadata.getSongTitle().length() > 0 ? finalItem.title + lineSeparator + lineSeparator
							+ finalMetadata.getSongTitle() : finalItem.title;
					trackInfo = getString(finalMetadata.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, finalMetadata.currentListeners,
							finalMetadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, finalMetadata.bitrate);
				} else {
					trackInfoTitle = finalItem.title;
				}
				trackInfoShoutcast = trackInfo;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = finalItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG_ID);
				hasNewHtml(finalItem.uri);
			}
		});
	}

	/**
	 * Pause replaces play only while playing with the local playlist active; in every other case
	 * play is visible and pause hidden.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean canStop = playing && isCurrentPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (canStop) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (canStop) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Spins the refresh item as an expanded action view; before the menu exists it only records
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// the menu is not ready yet, start spinning once it is
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	private static String formatTime(int elapsedTime) {
		return TimeFormatter.format(elapsedTime);
	}

	/**
	 * False for a null URL and for the URL of the last failed metadata request.
	 */
	private boolean hasNewHtml(String urlString) {
		boolean result = urlString != null && !urlString.equals(lastBadHtml);
		return result;
	}

	/**
	 * Refreshes title, time and buttons only while this playlist is active. The title is set only
	 * when the title view is not cached, which playTrack and onStop arrange; progress polling
	 * starts one second out while playing.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isCurrentPlaylistActive()) {
			// update viewer object with the current track title
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				setCurrentTimeText(currentPosition != -1 ? formatTime(currentPosition) : "0:00");
				// if playing, start the handler that sends the UI progress updates
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Passes the playlist through the manager's static slot, then asks the manager to write it to
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.action.SAVE", null, this,
				Radio113811_PlaylistManager.class);
		saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113811_playlist.json");
		Radio113811_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to load the JSON playlist, passing the max age in milliseconds.
	 */
	private void startLoadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.action.LOAD", null, this,
				Radio113811_PlaylistManager.class);
		loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113811_playlist.json");
		loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		final String eventName = getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * The checker is static, so one instance serves every activity instance.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113811_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies playlist-manager results to the screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service holds this playlist, or none, is checked before the local
				// playlist is replaced, since afterwards the comparison would be against the new
				// one.
				boolean podcastServiceSameAsActivity = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeNow();
				Playlist.PlaybackOrder playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio113811_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist replaces the local one with repeat OFF and the current
					// order, is synced to the service, shown and saved back, and a paused active
					// playlist resumes blinking.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (podcastServiceSameAsActivity) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null) {
						// if the local playlist is the one being played and it's paused, start blinking
						if (isCurrentPlaylistActive()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the resource tracks are expanded instead.
				expandPlaylist();
			} else if ("com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same as PLAYLIST_LOADED but without saving, since the expand request already
				// asked the manager to save; the refresh spin stops even when no playlist arrived.
				boolean podcastServiceSameAsActivity = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeNow();
				Playlist.PlaybackOrder playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio113811_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (podcastServiceSameAsActivity) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING stops the
				// refresh spin.
				String serializedPlaylistStatus = intent.getStringExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
				if (serializedPlaylistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(serializedPlaylistStatus);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from service broadcasts, ignoring them while this playlist is not the
	 * active one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// only respond to messages if it's for the current playlist
			if (!isCurrentPlaylistActive())
				return;
			if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
				intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
				// The state arrives as the name of the enum constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
					case Playing:
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused freezes the time and starts blinking; Playing, Preparing and Stopped
					// stop the blinker and force the time visible, since the blinker may have left
					// it hidden.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets seek bar and time, and clears the title unless it already
					// shows the no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Redraws the list after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(formatTime(currentPosition));
				} else {
					int currentPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(currentPosition));
				}
			} else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the no_track placeholder; non-empty text is blanked while the
				// player is stopped, unless the title currently shows the placeholder.
				String trackName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
				if (trackName != null && trackName.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
				} else {
					trackName = getString(R.string.no_track);
				}
				setTrackTitle(trackName);
			} else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
					&& "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message.
				String errorMessage = intent.getStringExtra(
						"com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist track's cache entry with its file on storage and with the player
	 * state, off the main thread; owner must be set before execute. Returns true when an entry
	 * changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Radio113811 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = owner.playlist;
			boolean downloaded = false;
			if (playlist != null && owner.cacheService != null) {
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With the player bound, the current track is the service's item only when the
				// service holds this playlist; otherwise rows are compared with AudioItem.empty().
				if (owner.audioService != null) {
					boolean thisServiceUsingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem autoItem = thisServiceUsingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = owner.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem pItem = owner.playlist.getItem(i);
						if (pItem != null) {
							String trackUrlString = pItem.uri;
							boolean isCurrentTrack = pItem.matches(autoItem);
							if (owner.cacheService.hasItem(trackUrlString)) {
								CacheItem item = owner.cacheService.getItem(trackUrlString);
								// Pinned entries lose the pin when storage is unavailable or the
								// file is missing; unpinned DOWNLOADED entries gain it when the
								// file exists and drop back to NONE when it does not.
								if (item.pinned) {
									// the item is marked as downloaded, so make sure its file still exists
									if (!(storageAvailable && owner.fileExists(item.fileName))) {
										owner.cacheService.setItemFlag(trackUrlString, false);
										downloaded = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && owner.fileExists(item.fileName)) {
										owner.cacheService.setItemFlag(trackUrlString, true);
									} else {
										owner.cacheService.setItemStatus(trackUrlString, CacheItem.CacheState.NONE);
									}
									downloaded = true;
								}
								// trackState comes from the entry fetched above: QUEUED entries
								// download when allowed, and PLAYING or STREAMING entries that are
								// not this playlist's current track are marked STOPPED.
								CacheItem.CacheState trackState = item.state;
								// Queued entries start downloading only while downloads are allowed,
								// and only for remote files that are not live streams.
								if (downloadAllowed && trackState == CacheItem.CacheState.QUEUED) {
									if (pItem.isDownloadable() && !pItem.type.isLiveStream()) {
										owner.cacheService.download(pItem.uri);
									}
								} else if ((trackState == CacheItem.CacheState.PLAYING
										|| trackState == CacheItem.CacheState.STREAMING)
										&& (!thisServiceUsingPlaylist || !isCurrentTrack)) {
									owner.cacheService.setItemStatus(trackUrlString, CacheItem.CacheState.STOPPED);
									downloaded = true;
								}
							}
							if (thisServiceUsingPlaylist && isCurrentTrack) {
								// item is the current track, keep its cache state in line with the player
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(trackUrlString, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemStatus(trackUrlString, CacheItem.CacheState.PLAYING);
									}
									downloaded = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(trackUrlString, CacheItem.CacheState.PAUSED);
									downloaded = true;
								}
							}
						}
					}
				} else {
					// Without the player, only pinned and DOWNLOADED entries are checked against
					// their files.
					int playlistSize = owner.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem pItem = owner.playlist.getItem(i);
						if (pItem != null) {
							String trackUrlString = pItem.uri;
							if (owner.cacheService.hasItem(trackUrlString)) {
								CacheItem item = owner.cacheService.getItem(trackUrlString);
								if (item.pinned) {
									if (storageAvailable && owner.fileExists(item.fileName)) {
										continue;
									}
									owner.cacheService.setItemFlag(trackUrlString, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && owner.fileExists(item.fileName)) {
										owner.cacheService.setItemFlag(trackUrlString, true);
									} else {
										owner.cacheService.setItemStatus(trackUrlString, CacheItem.CacheState.NONE);
									}
								}
								downloaded = true;
							}
						}
					}
				}
			}
			return downloaded;
		}

		@Override
		protected void onPostExecute(Boolean downloaded) {
			// A cancelled task skips the redraw; onStop cancels it.
			if (isCancelled())
				return;
			if (downloaded && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
