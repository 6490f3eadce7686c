/*
 * Runs the radio screen: it shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService, which it reaches by binding and by sending intents. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved as a JSON file by
 * Radio113799_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the broadcast receivers, and
 * onStop undoes both, so UI updates only arrive while the screen is started. Context menu actions
 * lead to a track info dialog (fetched by a background task, then shown in a second dialog), to
 * sharing, to cache actions, and to setting a track as a system sound after a chain of permission
 * steps.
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

public class Radio113799 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-sound request.
	 */
	final static int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Milliseconds between progress refreshes. progressTicker reposts itself at this interval only
	 * while the service reports it is playing, so the refreshes stop by themselves on pause or
	 * stop.
	 */
	final static int POSITION_UPDATE_INTERVAL = 1000;
	/**
	 * Runtime permission request codes; they are also the values kept in pendingRequestCode.
	 * requestSetSoundPermission and onRequestPermissionsResult map each one to a ringtone type.
	 */
	final static int RINGTONE_PERMISSION_REQUEST = 1;
	final static int NOTIFICATION_PERMISSION_REQUEST = 2;
	final static int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Dialog ids for showDialog. GETTING_TRACK_INFO_DIALOG is a progress dialog whose preparation
	 * starts the lookup, and it is removed before TRACK_INFO_DIALOG shows the result.
	 */
	final static int TRACK_INFO_DIALOG = 2;
	final static int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Sound types sent to SetRingtoneService and to getRingtoneTypeName. ALARM is 4 while
	 * ALARM_PERMISSION_REQUEST is 3, so a request code must go through the switch and never be
	 * passed on as a type.
	 */
	final static int RINGTONE = 1;
	final static int NOTIFICATION = 2;
	final static int ALARM = 4;

	// Player type handed to the audio service for this radio screen
	final static int PLAYER_TYPE_RADIO = 3;

	// One day
	final static long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	private static boolean isFirstRun = true;
	/**
	 * Static, so one checker serves every instance of the screen; isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. onSaveInstanceState saves them and onCreate restores
	 * them, so onPrepareDialog can refill a dialog that was rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. When it is non-null, the progress dialog stands for that
	 * lookup; it is saved as "GettingTrackInfo" so onCreate can tell a lookup was in progress.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared once a result is delivered.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last live stream whose info request failed with code -3 or -1. isNewBadHtml
	 * compares against it, so that address is not queried again and gets empty metadata at once.
	 * It survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than being built in onCreate.
	 * It decides whether onStop saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. The first place that has both a
	 * playlist and a service (onServiceConnected or refreshPlaylistAdapter) consumes it and then
	 * clears it, so auto-play runs at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress should show once the menu item exists. showRefreshProgress
	 * sets it when refreshMenuItem is still null, and onCreateOptionsMenu acts on it.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu item is kept. It is set only for manager-backed playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be up. It is cleared by the dialog's OK and cancel
	 * handlers and saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataLoader cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet filled. onCreate fills it from ColorHelper.getThemeIndex, and the share
	 * fallback passes it to ColorHelper.getAppName.
	 */
	int appNameResId = -1;
	/**
	 * Carry a set-sound request across the rationale dialog, the settings screen and the
	 * permission result callback. -1 means none, and every exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the current one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int themeTintColor = -536870913;
	/**
	 * serviceBound is set by the connection callback. bindingService is set before bindService, so
	 * onStart does not bind a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	/**
	 * Gate the optional context menu entries in onCreateItemContextMenu, and are checked again in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to auto-play, read from the "AutoPlayTrack" intent extra on a fresh launch; -1 means
	 * none. When set, it wins over autoPlayPending.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called once the bind completes. It adopts the service's playlist when it is the same one
		// as ours, or hands ours over when the service has none. It then runs any pending
		// auto-play.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service that may come back null, which is why
			// every later step checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isRadioPlayer();
			updatePlaybackState();
			// Restarts the blinking time display if our playlist is paused in the service, for
			// example after the screen was recreated.
			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			// playlist can still be null here while the manager is loading. In that case
			// refreshPlaylistAdapter does the same auto-play check later.
			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					// Uses the service's instance so the adapter shows its current index and
					// state. If the service holds a different, non-empty playlist, neither branch
					// runs and the service keeps it.
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// Auto-play is allowed only when the service is stopped, or is paused on some
				// other playlist. Playback of our own playlist, whether playing or paused, is
				// never interrupted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track index takes precedence. Both flags are cleared here so a later
				// connection does not replay.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio113799_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
			isCachingEnabled();
		}
	};

	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Runnable progressTicker = new Runnable() {
		// Pulls the position from the service instead of waiting for broadcasts. A position of -1
		// shows "0:00".
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					seekBar.setProgress(position = audioService.getPosition());
					if (position != -1) {
						setCurrentTimeText(formatTime(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, POSITION_UPDATE_INTERVAL);
					}
				} else {
					isRadioPlayer();
					if ((position = audioService.getPosition()) != -1) {
						setCurrentTimeText(formatTime(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressTicker, POSITION_UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. With title "Song", artist "A" and year "1999" it gives
	 * "Song (A, 1999)", and a remote item also gets a space and its uri appended. With no title it
	 * uses the uri alone. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String audioText = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			audioText = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = (artist != null) && (artist.length() > 0);
			boolean haveAlbum = (album != null) && (album.length() > 0);
			boolean haveYear = (year != null) && (year.length() > 0);
			if (haveArtist || haveAlbum || haveYear) {
				audioText += " (";
				if (haveArtist) {
					audioText += artist;
					if (haveAlbum) {
						audioText += ", " + album;
					}
					if (haveYear) {
						audioText += ", " + year;
					}
				} else if (haveAlbum) {
					audioText += album;
					if (haveYear) {
						audioText += ", " + year;
					}
				} else if (haveYear) {
					audioText += year;
				}
				audioText += ")";
			}
			if (item.isRemote()) {
				if (audioText.length() > 0) {
					audioText += " ";
				}
				audioText += item.uri;
			}
		} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			audioText = item.uri;
		}
		String nowPlayingText = getString(R.string.listening_to, audioText);
		return nowPlayingText;
	}

	/**
	 * Stores the request before checking storage permission, because the answer arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. If permission is already granted,
	 * the sound is set at once and the pending values are cleared.
	 */
	private void requestSetSoundPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the user confirms first. OK issues the request
			// with the stored code, and cancelling or declining drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio113799.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// The request code picks the sound type: 1 gives RINGTONE, 2 gives NOTIFICATION and 3
			// gives ALARM (4).
			switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST:
					setAsRingtone(trackIndex, RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setAsRingtone(trackIndex, NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setAsRingtone(trackIndex, ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing it an age limit. The
	 * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
	 * PlaylistManagerReceiver to expand the playlist.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.LOAD", null, this, Radio113799_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113799_playlist.json");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the RemoteInfoTask callbacks. The task state is cleared right away, and the
	 * dialog work is posted to the handler so it runs on the main thread. The progress dialog is
	 * removed before the info dialog opens.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		trackInfoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the order on both our playlist and the service's, which can be separate objects, then
	 * saves the order's name under "PLAYLIST_MODE". commit writes synchronously. An empty or null
	 * message skips the toast.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;
		}
		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.playbackOrder = shuffleMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat mode, except the service receives it through setRepeatMode and the
	 * key is "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * StreamMetadata.empty() is compared by reference, so only that exact instance counts as no
	 * info. A stream song title is added below the item title after a blank line, e.g. "My
	 * Station", blank line, "Artist - Song".
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata info) {
		String shoutcastText;
		if ((info != null) && (info != StreamMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// A status of 0 reads as offline and any other value as online. The listener, peak,
			// max and bitrate lines follow, one per line.
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so values from an earlier file lookup do not appear;
		// onPrepareDialog hides the empty sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons, so callers switch on the button id. Dismissing the dialog
	 * any other way goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only when the service is playing our playlist; otherwise play is shown. A
	 * playing broadcast for some other playlist still leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean adjustedIsPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (adjustedIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (adjustedIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isPodcastPlayer() {
		return false;
	}

	/**
	 * Resolves the path through the cache service and checks that the file exists. It returns
	 * false without a cache service or for an empty path.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * True for a non-null address that differs from the last failed one; a null address gives
	 * false.
	 */
	private boolean isNewBadHtml(String html) {
		boolean newHtml = (html != null) && !html.equals(lastBadHtml);
		return newHtml;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Sends the user to the system screen that grants write-settings to this package.
	 * onActivityResult gets REQUEST_CODE_WRITE_SETTINGS back and resumes the pending request if
	 * the grant was given.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its current track. If the
	 * service is on some other playlist that is not the same as the new one, it returns and the
	 * service keeps that playlist.
	 */
	private void setPlaylistAndSync(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's index is kept only while it still points at the
					// service's current item. Otherwise the item is looked up in the new list, by
					// equality first and then by uri. Example: the service plays uri X, and the
					// new list has X at position 5, so the new current index becomes 5.
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state so the new playlist's rows show the same playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isRadioPlayer() {
		return true;
	}

	/**
	 * -1 means reset: the color is taken from the toolbar theme's text color, and if that theme is
	 * missing themeColor stays as it was. The result tints the play, pause and stop icons with
	 * SRC_IN and colors the title and time text.
	 */
	private void applyThemeColors(int primaryColor) {
		//
		// Reset theme colors
		//
		if (primaryColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = primaryColor;
			}
		} else {
			themeColor = primaryColor;
		}
		themeTintColor = themeColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in this order: storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and, for RINGTONE only, the device has telephony. Each failure shows its
	 * own toast. On success SetRingtoneService is started, and it reports back through the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (ringtoneType == RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks up the view lazily and keeps it. onStop does not clear this one, unlike the title view
	 * and the seek bar.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Sets the index on our playlist, takes the item from the adapter (which holds the same
	 * playlist), hands the playlist to the service and sends it a play intent. If the index is out
	 * of range or the service is missing, nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackState fetch the title from the
			// service again, since it only sets the title when this view is null.
			trackTitleView = null;
			// If not yet bound, it binds with the same intent and returns; onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {
				bindingService = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackState();
		}
	}

	/**
	 * statusText keeps the latest title so it can be saved across recreation and compared on
	 * Stopped broadcasts.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Only the three type values are accepted, and any other value throws. A permission request
	 * code must be mapped to a type before it reaches here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resource;
		switch (ringtoneType) {
			case RINGTONE:
				resource = R.string.ringtone;
				break;

			case NOTIFICATION:
				resource = R.string.notification_sound;
				break;

			case ALARM:
				resource = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resource);
	}

	private static String getRadioEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers an empty playlist with the manager, with its name, class-name id, current play
	 * order and repeat OFF, before starting the EXPAND action. The resource arrays supply the
	 * tracks, and the manager is asked to save after expanding. The progress shown here is hidden
	 * by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or in onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113799_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio113799/radio_playlist_18";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113799_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113799_track_files);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113799_track_titles);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113799_track_descriptions);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113799_track_types);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113799_playlist.json");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time, with this activity as click and context-menu listener,
	 * and later only swaps its playlist. The saved scroll position is restored afterwards.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113799));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Same auto-play rule as onServiceConnected. Without a service the flags stay set, so the
		// connection callback can act on them later.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean current = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !current)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean current = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !current)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, separate from the per-activity preferences that hold the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the playlist's order, else the service's, else SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlayMode() {
		Playlist.PlaybackOrder playMode = null;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playbackOrder;
			} else if (audioService != null) {
				playMode = audioService.getPlaybackOrder();
			} else {
				playMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Reads the per-activity "listIndex", defaulting to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row; -1, when no row is fully visible, becomes 0. It also
	 * stores the playlist's state name and current index. It runs on pause and before a refresh,
	 * so the list comes back at the same place.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Forces the view visible, so stopping in the middle of a blink does not leave the time
	 * hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks only that the service holds the same playlist as ours, so it is also true while
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M write-settings needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing telephony service counts as having telephony. Devices reporting PHONE_TYPE_NONE
	 * cannot set a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists its action view is expanded at once; otherwise refreshInProgress
	 * makes onCreateOptionsMenu do it later.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshInProgress = pending;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Only acts while the service holds our playlist. The title is set only when the cached view
	 * is null. The ticker is started only if playback is running.
	 */
	private void updatePlaybackState() {
		if ((audioService != null) && isCurrentPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressTicker, POSITION_UPDATE_INTERVAL);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts our playlist in the manager's static slot, then starts SAVE. The PLAYLIST_SAVED
	 * broadcast is received but triggers nothing.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.SAVE", null, this, Radio113799_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113799_playlist.json");
		Radio113799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getRadioEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113799_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return Boolean.FALSE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return Boolean.TRUE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(intent);
					getRadioEventName();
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
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getPlayMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestSetSoundPermission(RINGTONE_PERMISSION_REQUEST, itemId);
								break;
							}
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
						}
						break;
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestSetSoundPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
								break;
							}
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
						}
						break;
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestSetSoundPermission(ALARM_PERMISSION_REQUEST, itemId);
								break;
							}
							requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
						}
						break;
					case 4:
						if (shareAllowed) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem selected = playlist.getItem(itemId);
								if (selected != null) {
									String text = getNowPlayingText(selected);
									String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorHelper.getAppName(this, appNameResId)) : text;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					case 11:
						if (playlist != null) {
							AudioItem selected = playlist.getItem(itemId);
							if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(), so the load and play intents do not
								// overwrite each other. The play intent carries the playlist id,
								// manager prefix and a load intent, so the service can rebuild the
								// playlist when the download finishes.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = selected.title;
								Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113799_PlaylistManager.getPrefix());
								if ((title != null) && !title.isEmpty()) {
									playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
								}
								Intent loadIntent = Radio113799_PlaylistManager.createLoadIntent(this, "Radio113799_playlist.json");
								playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// download is requested by starting the cache service with an
									// intent.
									if (audioCacheService != null) {
										audioCacheService.downloadItem(selected.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
										downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(downloadIntent);
									}
									getRadioEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem selected = playlist.getItem(itemId);
							if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
									downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
									startService(downloadIntent);
								} else {
									audioCacheService.download(selected.uri);
								}
							}
						}
						break;
					case 13:
						if ((playlist != null) && (audioCacheService != null)) {
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null) {
								audioCacheService.cancelDownload(selected.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(itemId);
						getRadioEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop only act when the row is the current track of the playlist
					// the service holds.
					case 16:
						if ((audioService != null) && (playlist != null)
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case 17:
						if ((audioService != null) && (playlist != null)
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					// For the current track it seeks to 0 and zeroes the cached size; for other
					// rows only the size is reset, which needs the cache service. The list is
					// redrawn only if something changed.
					case 18:
						if ((audioService != null) && (playlist != null)) {
							boolean restarted = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = PLAYER_TYPE_RADIO;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(itemId), 0);
								}
								restarted = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(itemId), 0);
								restarted = true;
							}
							if (restarted) {
								RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem selected = playlist.getItem(itemId);
							if (selected != null) {
								if (audioCacheService == null) {
									Intent deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
									startService(deleteIntent);
								} else {
									audioCacheService.deleteItem(selected.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingAudioItem = selected;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			// Returns true for any handled group, even when a check inside it skipped the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and list, restores saved dialog
	 * and refresh state, then decides where the playlist comes from. Theme colors are applied
	 * last, after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio113799_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = ColorHelper.getThemeIndex(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The auto-play extra is read only on a fresh start, so recreation does not replay the
			// track.
			if (savedInstanceState == null) autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// A launch from a notification, or any recreation, never auto-plays.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// While the manager is idle, a manager-backed playlist is loaded from file and any other
		// is built here from the resource arrays. While the manager is busy, its result will
		// arrive by broadcast once onStart registers the receiver.
		if (!Radio113799_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113799_track_types, R.array.Radio113799_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 0 when a track info dialog was showing or pending, and one day
				// otherwise.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio113799/radio_playlist_18";
				Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Radio113799_track_files, R.array.Radio113799_track_titles,
						R.array.Radio113799_track_descriptions, R.array.Radio113799_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.playbackOrder = getPlayMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113799_track_types, R.array.Radio113799_track_files);
			}
			if (Radio113799_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingAudioItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getRadioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// While the service is active the share text is its now-playing text, plus the uri
				// for a remote item. Otherwise it comes from the playlist's current item, and an
				// empty result falls back to the app name.
				String text = "";
				if ((audioService != null) && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, ColorHelper.getAppName(this, appNameResId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = this.pendingAudioItem;
			if (item != null) {
				// Live streams query their info page with RemoteInfoTask, unless this address
				// already failed. In that case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						this.pendingAudioItem = item;
						RemoteInfoTask shoutcastTask = new RemoteInfoTask(new RemoteInfoTask.LoadCallback() {
						    @Override
						    public void onLoaded(StreamMetadata metadata) {
						        showTrackInfo(item, metadata);
						    }

						    @Override
						    public void onError(String url, int code) {
						        // A page without a status line (codes -3 and -1) keeps its address.
						        if (code == -3 || code == -1) {
						            lastBadHtml = url;
						        }
						        showTrackInfo(item, StreamMetadata.empty());
						    }
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.pendingAudioItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null result leaves the title null, so the item's own title is used,
						// and the other fields empty.
						final String title = info != null ? info.title : null, artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
						trackInfoTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				// Assets are opened through the asset manager under the playlist folder; folder
				// "music" and uri "a.mp3" give "music/a.mp3". If opening fails, the dialog shows
				// the item's own title and description.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						this.pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				FetchTrackInfoTask uriTask = new FetchTrackInfoTask(listener);
				trackInfoTask = uriTask;
				uriTask.execute(new String[] { item.uri });
				return;
			}
			// No pending item, for example after recreation once the lookup had finished, so the
			// progress dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RINGTONE);
				}
				break;

			case NOTIFICATION_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Radio113799_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingService) {
			bindingService = true;
			Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio113799_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingService = false;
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
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with repeat forced OFF and the
		 * current play order, sync it to the service and refresh the list. Only LOADED saves it
		 * back. NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = false;
				// Decided before the playlist is replaced: the service gets the new list only if
				// it had none or held the old one.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
					playing = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = getPlayMode();
				Playlist loadedPlaylist = Radio113799_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					setPlaylistAndSync(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					isPodcastPlayer();
					isRadioPlayer();
					updatePlaybackState();
					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
					isCachingEnabled();
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
					playing = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffleMode = getPlayMode();
				Playlist loadedPlaylist = Radio113799_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					setPlaylistAndSync(playlist);
					refreshPlaylistAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					isCachingEnabled();
				}
				hideRefreshProgress();
			} else if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
			isCachingEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service holds our playlist. A state change updates the
		 * buttons, blinking and title, then redraws the rows so they show the new state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
				intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and zeroes the progress before any position
					// arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						isPodcastPlayer();
						isRadioPlayer();
						// Playing goes through updatePlaybackState, which also restarts the
						// progress ticker.
						updatePlaybackState();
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
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					isRadioPlayer();
					int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
			} else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				// Empty text shows the no-track string. While stopped, other text is blanked
				// unless the title already reads no-track. Example: stopped with title "Song",
				// incoming "Song" becomes "".
				String nowPlayingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cache and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Owning activity, read on the worker thread; it must be set before the task runs.
		 */
		Radio113799 activity;

		/**
		 * On the worker thread, matches each playlist item's cache entry with its file and the
		 * player. A pinned item whose file is gone loses its pin. A downloaded unpinned item is
		 * pinned if its file exists, and otherwise reset to NONE.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Storage and network rules are read once per run, not for each item.
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !sameItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item takes the player's state: STREAMING, PLAYING or
							// PAUSED. When the player is in none of these, its entry is left as it
							// is.
							if (samePlaylist && sameItem) {
								CacheItem.CacheState playerState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									} else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, playerState);
								updated = true;
							}
						}
					}
				} else {
					// Without a service, only pins and downloaded files are reconciled.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
