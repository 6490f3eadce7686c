/*
 * Presents a radio track list, drives playback through a bound AudioService, and reflects the
 * service's state back on screen. A playlist is either built at once from resource arrays in
 * onCreate or requested from Radio113804_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED
 * broadcasts install the result and hand it to the service. onStart binds the service and
 * registers the local broadcast receivers, and onStop saves, unbinds and unregisters them. Button
 * clicks, list clicks and context menu choices are turned into service intents or cache requests.
 * Track info runs in stages: the menu stores a pending item, onPrepareDialog starts a fetch task,
 * and the task's callback fills the track info fields and shows the info dialog.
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

/**
 * Listens for the play, pause and stop buttons as a View.OnClickListener, and takes row clicks and
 * row context menus from PlaylistAdapter; each row callback passes the track's index in the
 * playlist.
 */
public class Radio113804 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// dialog IDs
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Theme used for the share text
	int defaultTheme = -1;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	// "Now playing" text
	private String statusText;
	// Toolbar background color
	private int toolbarColor;
	// Pending actions
	private int pendingRingtoneType = -1;
	/**
	 * Holds a sound request (type 1 ringtone, 2 notification, 3 alarm, plus the track index) while
	 * permission dialogs or the system settings screen are showing; -1 means nothing is pending,
	 * and each outcome path resets both fields.
	 */
	private int pendingItemIndex = -1;

	// Player globals
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * The screen's playlist; onServiceConnected may replace it with the service's own copy when
	 * the two are the same list, so that both sides share one object.
	 */
	private Playlist playlist;

	// UI views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * These defaults last only until applyToolbarColor replaces them from the toolbar theme or the
	 * palette color.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Views are looked up lazily with findViewById; onStop and playTrack set some of them back to
	 * null so the next use finds them again.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// UI state
	boolean showingTrackInfo;
	/**
	 * Flipped on every blink tick; it decides whether the next tick shows or hides the
	 * current-time view.
	 */
	private boolean titleBlinkVisible = false;

	// Service related items
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound becomes true only once onServiceConnected runs, while bindRequested blocks a
	 * second bindService from onStart during the wait; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the context menu: with ringtone, notification and alarm false those
	 * entries are never added, while share is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	// A task that syncs playlist states with the cache
	private CacheSyncTask cacheSyncTask;
	// Activity handlers
	private final Handler handler = new Handler();
	private MetadataLoader cacheTask;
	// Audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheConnection; CacheSyncTask and the context menu fall back to starting
	 * AudioCacheService by intent while audioCacheService is null.
	 */
	private boolean cacheBound;

	// Temporary globals for track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, taken from the open dialog in
	 * onSaveInstanceState and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null while the progress dialog waits and is
	 * saved as "GettingTrackInfo" so a rotation restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Address of a live stream whose metadata fetch ended with code -3 or -1; isNewBadHtml
	 * compares against it so that stream is not fetched again. It is written from the task
	 * callback, hence volatile.
	 */
	volatile String lastBadHtml;
	// True if activity should check for updates to the playlist
	private boolean playlistExpandable;
	// True if a track should start playing once the service and playlist are ready
	private boolean autoPlayPending;
	// True just before screen is rotated, false immediately after
	private boolean retainingConfig;

	// Screen rotation at startup
	private int rotation = -1;

	// Track index requested by the launching intent
	private int autoPlayTrack = -1;

	/**
	 * True if the options menu gets a refresh action.
	 */
	private boolean refreshAction;
	/**
	 * The refresh action, kept so its progress can be shown and hidden.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True if the refresh progress should be shown once the refresh action exists.
	 */
	private boolean progressWhenReady;

	/**
	 * Turns AudioService local broadcasts into UI changes: title text, time text, seek bar,
	 * play/pause buttons and the blinking time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this screen's are ignored entirely, so
			// another screen's playback never alters this one.
			if (!isPlaybackActive())
				return;
			String current = null;
			if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
				intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws on any other name and on null.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// A new track is loading: show its now-playing text, switch to the pause button,
				// and reset progress to 0:00.
				case Preparing:
					// Set now playing text
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// Don't blink the time
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// seekBar may be null after onStop cleared it, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					// Don't blink the time
					stopBlink();
					// The title is cleared on stop unless it already reads the no_track text,
					// which is left in place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					// updatePlaybackUi restarts the once-a-second position polling while playing.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					// Don't blink the time
					stopBlink();
					break;
				// While paused the time view blinks until a later Preparing, Stopped or Playing
				// state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				// Refresh the track list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows show per-track playback state, so every state change redraws the whole
				// list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used both as seek bar progress and as TimeFormatter input;
					// without a seek bar only the time text changes.
					int seekPosition = intent.getIntExtra(
							"com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				// An empty or missing text becomes the no_track string; for example, a text
				// arriving after the service stopped, while the title shows something other than
				// no_track, is turned into "" and clears the title.
				current = intent.getStringExtra(
						"com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
				if (current == null || current.length() == 0) {
					current = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Don't change status text (if not already set to
						// string 'No track')
						current = "";
					}
				}
				setTitleText(current);
			} else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
				String txt = intent
						.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title as it was.
				if (txt != null) {
					setTitleText(txt);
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
	 * Handles results from Radio113804_PlaylistManager; LOADED and EXPANDED install the manager's
	 * current playlist, the other actions only manage the refresh progress or fall back to
	 * expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out from the old playlist, before it is replaced: true when the service
				// holds no playlist or holds one that isSameAs the screen's current list.
				boolean shouldSync = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						shouldSync = true;
					} else if (audioService.getPlaylist().isSameAs(
							playlist)) {
						shouldSync = true;
					}
				}
				// Repeat mode always goes back to OFF; getPlaylistMode still reads the old
				// playlist here, so the shuffle setting carries over to the new one.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.PlaybackOrder playlistMode = getPlaylistMode();
				Playlist temp = Radio113804_PlaylistManager
						.getCurrentPlaylist();
				// A null current playlist leaves the screen, the list and the service unchanged.
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;
					// syncPlaylist moves the service's current track and player state into the new
					// list before the adapter shows it.
					syncPlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again right away; after expanding, the manager
					// saves it itself because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (shouldSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Set UI to make sure that playing or paused, the correct
					// button is visible
					updatePlaybackUi();
					// Blink the time if we're paused
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays instead.
				expandPlaylist();
			} else if ("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean shouldSync = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						shouldSync = true;
					} else if (audioService.getPlaylist().isSameAs(
							playlist)) {
						shouldSync = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.PlaybackOrder playlistMode = getPlaylistMode();
				Playlist temp = Radio113804_PlaylistManager
						.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;
					syncPlaylist(playlist);
					refreshList();
					if (shouldSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh progress that expandPlaylist started, even when the manager
				// returned no playlist.
				hideRefreshProgress();
			} else if ("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING needs handling, since it ends a refresh in progress.
				String statusName = intent
						.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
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

	/**
	 * Connects the bound AudioService: the screen gets a reference to it, brings the UI in line
	 * with it, shares the playlist, and runs any autoplay requested at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder is cast to ServiceBinder and the service is taken from serviceRef; the
			// code below checks the result for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Blink the time if we're paused
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist temp = audioService.getPlaylist();
				// A service holding no playlist, or an empty one, gets this screen's list with
				// autoplay off.
				if (temp == null || temp.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(temp)) {
					// Use the service's copy of the playlist
					playlist = temp;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(temp);
					}
				}
				// Autoplay only starts when the service is stopped, or paused on a different list.
				// Example: paused on this very list gives false, so a paused track is not
				// restarted on its own.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A track index from the launching intent comes before the generic autoPlayPending
				// request (track 0); both are consumed here, so they act at most once.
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
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Binds the audio cache: the service selects audio_cache.dat first, and then mergeAndDelete
	 * runs with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio113804_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The MetadataLoader reference is dropped together with the cache service it depends
			// on.
			cacheTask = null;
		}
	};

	/**
	 * Each tick sets the time view to the state in titleBlinkVisible and then flips it, so the
	 * view alternates between visible and invisible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and writes it to the seek bar and time text; it posts itself
	 * again after 1000 ms only while the service is playing, so the polling stops on pause or
	 * stop.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has no position, shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						String time = TimeFormatter.format(pos);
						setTimeText(time);
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						String time = TimeFormatter.format(pos);
						setTimeText(time);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTask, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache records with files on storage and with the service's playback state off the
	 * main thread, returning true when any record changed. The activity field must be set before
	 * execute, because doInBackground reads the playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Radio113804 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise nothing is checked and
			// false is returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// A local file only counts as usable while storage is mounted. Downloads start
				// only when data use is allowed.
				boolean storageAvailable = isStorageMounted();
				// Both conditions are read once per run, so a storage or network change during the
				// loop takes effect on the next run.
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// Only when the service plays this list can a row be the playing item;
					// otherwise AudioItem.empty() stands in for the current item.
					boolean onService = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = (onService ? activity.audioService
							.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					changed = false;
					for (int c = 0; c < size; c++) {
						// onStop cancels the task, and the loop then returns early with whatever
						// it has changed so far.
						if (isCancelled()) {
							return changed;
						}
						AudioItem item = activity.playlist.getItem(c);
						if (item != null) {
							String uri = item.uri;
							boolean playItem = item.matches(serviceItem);
							if (activity.audioCacheService.hasItem(uri)) {
								// We have a cache record; now find out whether
								// there's an actual file
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								// A set flag is kept only if storage is mounted and the file exists. A
								// DOWNLOADED record without the flag gets it back if the file
								// exists, or is reset to NONE so it downloads again.
								if (cacheItem.pinned) {
									// Item has local file
									if (!storageAvailable
											|| !activity
													.isCachedFile(cacheItem.fileName)) {
										// No local file
										activity.audioCacheService
												.setItemFlag(uri, false);
										// A record marked as having a file loses that mark when
										// storage is unmounted or the file is gone.
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item has no local file
									if (storageAvailable
											&& activity
													.isCachedFile(cacheItem.fileName)) {
										// But a local file has since shown up
										activity.audioCacheService
												.setItemFlag(uri, true);
									} else {
										// Need to download
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheState.NONE);
									}
									// Either way a DOWNLOADED record without the pinned flag
									// counts as changed.
									changed = true;
								}
								// QUEUED records start downloading only when downloads are allowed
								// and the track is a downloadable, non-live item.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService
												.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!onService || !playItem)) {
									// We're not playing it
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item takes the status of the service:
							// STREAMING or PLAYING while playing, PAUSED while paused, and no
							// change while stopped.
							if (onService && playItem) {
								// The status follows the service state
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only file existence is checked; no playback statuses are
					// touched.
					int size = activity.playlist.size();
					changed = false;
					for (int c = 0; c < size; c++) {
						if (isCancelled()) {
							return changed;
						}
						AudioItem item = activity.playlist.getItem(c);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								// We have a cache record; now find out whether
								// there's an actual file
								CacheItem cacheItem = activity.audioCacheService
										.getItem(uri);
								if (cacheItem.pinned) {
									// Item has local file
									if (storageAvailable
											&& activity
													.isCachedFile(cacheItem.fileName)) {
										// A pinned record whose file exists needs no change and
										// does not set changed.
										continue;
									}
									// No local file
									activity.audioCacheService
											.setItemFlag(uri, false);
								} else {
									// Records that are neither pinned nor DOWNLOADED are left as
									// they are.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// Item has no local file
									if (storageAvailable
											&& activity
													.isCachedFile(cacheItem.fileName)) {
										// But a local file has since shown up
										activity.audioCacheService
												.setItemFlag(uri, true);
									} else {
										// Need to download
										activity.audioCacheService
												.setItemStatus(uri,
														CacheItem.CacheState.NONE);
									}
								}
								// Every record that reaches this point was modified by one of the
								// branches above.
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled run, or one with no changes, skips the redraw.
			if (!isCancelled() && changed) {
				// Make items with cache icons active or inactive
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		// Play the selected track
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone-capable device, as reported by hasTelephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113804_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
	    // Delegates to the shared static themeChecker with the "material" key.
	    return themeChecker.isReachable(this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Result of the Write Settings request
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setItemAsSound(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				// A denied request drops the pending sound request.
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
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
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this screen's playlist to the service and starts it at the
				// playlist's current index, or at 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null,
						Radio113804.this, audioService.getClass());
				i.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null,
						Radio113804.this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						Radio113804.this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// When the service is on this list, prev and next are sent to it; otherwise only the
			// local cursor moves and the list is redrawn.
			if (isPlaybackActive()) {
				Intent i = new Intent(audioService.getPreviousAction(), null,
						Radio113804.this, audioService.getClass());
				startService(i);
				return;
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaybackActive()) {
				Intent i = new Intent(audioService.getNextAction(), null,
						Radio113804.this, audioService.getClass());
				startService(i);
				return;
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// mode counts as OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Info is fetched in two steps: the item is stored here, and onPrepareDialog for the
		// progress dialog starts the task that reads it.
		if (groupId == 6) {
			// Get the track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					// Show the 'getting track info...' ProgressDialog
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		Intent intent = null;
		boolean logEvent = false;
		switch (groupId) {
		case 1:
			// Ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setItemAsSound(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			// Notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setItemAsSound(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			// Alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setItemAsSound(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			// Share
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String txt = buildNowPlayingText(audioItem);
						if (txt.length() == 0) {
							txt = getString(R.string.listening_to,
									ColorHelper.getAppName(
											this, defaultTheme));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, txt);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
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
		// Downloads the track and plays it when the download ends; live streams and items that
		// cannot be downloaded are ignored.
		case 11:
			// Download the item and play it when done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code; with flags 0 an earlier
					// matching PendingIntent would be reused along with its old extras, so a later
					// track could play the wrong index.
					int requestCode = RequestCodes.next();
					Playlist list = playlist;
					String title = audioItem.title;
					Intent intent2 = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null,
							this, AudioService.class);
					intent2.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
					intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
					if (list != null) {
						intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", list.id);
					}
					intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
							Radio113804_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent2.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
					}
					// Lets the service load the saved playlist
					Intent recallIntent = Radio113804_PlaylistManager.createLoadIntent(this, "Radio113804_playlist.json");
					intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
							this, RequestCodes.next(), recallIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this,
							requestCode, intent2, 0);
					// Started when the download has finished
					if (playIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri,
									false, true, playIntent);
						} else {
							// Without a bound cache service the same request is sent as a DOWNLOAD
							// intent that carries the autoplay PendingIntent.
							Intent downloadIntent = new Intent(
									"com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.LorbeTix.MusicSince50.extra.FROM_URI",
											audioItem.uri);
							downloadIntent
									.putExtra(
											"com.LorbeTix.MusicSince50.extra.AUTOPLAY",
											true);
							downloadIntent
									.putExtra(
											"com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT",
											playIntent);
							startService(downloadIntent);
						}
						logEvent = true;
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Queue the item for download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent(
								"com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.LorbeTix.MusicSince50.extra.FROM_URI",
								audioItem.uri);
						downloadIntent
								.putExtra(
										"com.LorbeTix.MusicSince50.extra.AUTOPLAY",
										false);
						startService(downloadIntent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			// Stop downloading the item
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			logEvent = true;
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null,
						Radio113804.this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null,
						Radio113804.this, audioService.getClass()));
			}
			break;
		case 18:
			// Unmark as cached
			if (audioService != null && playlist != null) {
				boolean shouldResetProgress = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService
								.setItemSize(playlist.getUri(index), 0);
					}
					shouldResetProgress = true;
				} else if (audioCacheService != null) {
					audioCacheService
							.setItemSize(playlist.getUri(index), 0);
					shouldResetProgress = true;
				}
				if (shouldResetProgress) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent(
								"com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.LorbeTix.MusicSince50.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		default:
			// Groups outside the ones above belong to the superclass.
			return super.onContextItemSelected(item);
		}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113804_activity_title);

		// The controls stub must be inflated before the play, pause and stop buttons can be found
		// below.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(0xFFFFFFFF);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTheme == -1) {
			defaultTheme = ColorHelper.getThemeIndex(this);
		}

		// Restore the track info dialog state, if any
		boolean restoringTrackInfo;
		// Restores the fields written by onSaveInstanceState under the same keys, including the
		// "LastBad7Html" key, which must match in both places.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (pendingTrackInfoItem != null) {
				// A pending fetch counts as restoring track info, so the playlist load below does
				// not use the 24-hour limit.
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// Get the intent, which may include the selected track index
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh launch reads AutoPlayTrack, so a rotation never starts the track again.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Autoplay is wanted only on a fresh launch that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from the saved file;
		// otherwise it is built right away from the resource arrays.
		if (!Radio113804_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio113804_track_types,
					R.array.Radio113804_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				// 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS; 0 is passed when a track
				// info dialog is showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.name = "Radio113804/radio_playlist_29";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Radio113804_track_files,
						R.array.Radio113804_track_titles,
						R.array.Radio113804_track_descriptions,
						R.array.Radio113804_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.playbackOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy no second request is sent, since its broadcast will
			// deliver the playlist; only the flags and the progress are restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio113804_track_types,
						R.array.Radio113804_track_files);
				refreshAction = playlistExpandable;
			}
			if (Radio113804_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set the volume control streams to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd( this, layout );

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display;
		display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog,
								int which ) {
							showingTrackInfo = false;
						}
					} ).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog ) {
							showingTrackInfo = false;
						}
					} ).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Create the ProgressDialog; cancelling it cancels the track info task
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			// Cancelling the progress dialog cancels the fetch and forgets the pending item, so no
			// info dialog follows.
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					if ( trackInfoTask != null ) {
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				}
			} );
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate menu from XML resource
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd( this, layout );
	}

	@Override
	public void onDestroy() {
		// Stops any track info fetch still running, so its callback does not show dialogs for a
		// destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, because the expanded list is installed later and
			// refreshList restores it.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String txt = "";
			// With an active service the text comes from its now-playing text, plus the asset uri
			// for asset items; otherwise it comes from the current playlist item.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					txt = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isAsset()) {
					if (txt.length() > 0) {
						txt += " ";
					}
					txt += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				txt = buildNowPlayingText(playlist
						.getCurrentItem());
			}
			if (txt.length() == 0) {
				txt = getString(R.string.listening_to,
						ColorHelper.getAppName(
								this, defaultTheme));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						Radio113804.this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persist the list view position
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, SHOUTcast, description) is shown only when its
			// text is non-empty; otherwise its heading, line and text are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView txtview = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (txtview != null) {
					txtview.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist
				View label = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txtview = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtview != null) {
						txtview.setText(trackInfoArtist);
						txtview.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtview != null) {
						txtview.setVisibility(View.GONE);
					}
				}

				// Album
				label = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txtview = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtview != null) {
						txtview.setText(trackInfoAlbum);
						txtview.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtview != null) {
						txtview.setVisibility(View.GONE);
					}
				}

				// Year
				label = trackInfoView
						.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txtview = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtview != null) {
						txtview.setText(trackInfoYear);
						txtview.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtview != null) {
						txtview.setVisibility(View.GONE);
					}
				}

				// SHOUTcast
				label = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txtview = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtview != null) {
						txtview.setText(trackInfoShoutcast);
						txtview.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtview != null) {
						txtview.setVisibility(View.GONE);
					}
				}

				// Description
				label = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txtview = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (txtview != null) {
						txtview.setText(trackInfoDescription);
						txtview.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has been laid out;
							// an earlier scrollTo would have no content height to scroll in.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
						return;
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (txtview != null) {
						txtview.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Chooses the fetch: live streams read stream metadata, assets are read from a file
			// descriptor, and any other item is fetched by its uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose address equals lastBadHtml skips the network and shows the
					// info with empty metadata.
					if (isNewBadHtml(item.uri)) {
						// Read the stream metadata
						pendingTrackInfoItem = item;
						RemoteInfoTask task = new RemoteInfoTask(
								new RemoteInfoTask.LoadCallback() {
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
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
				    @Override
				    public void onTrackInfo(TrackInfo info) {
				        trackInfoTask = null;
				        pendingTrackInfoItem = null;
				        removeDialog(DIALOG_GETTING_TRACK_INFO);
				        trackInfoTitle = item.title;
				        trackInfoShoutcast = "";
				        trackInfoDescription = item.description;
				        // A null result leaves artist, album and year empty.
				        trackInfoArtist = info != null ? info.artist : "";
				        trackInfoAlbum = info != null ? info.album : "";
				        trackInfoYear = info != null ? info.year : "";
				        trackInfoScrollY = 0;
				        showingTrackInfo = true;
				        showDialog(DIALOG_TRACK_INFO);
				    }
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String audioPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened relative to the playlist folder; for example, folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder)) {
							audioPath = folder + "/" + audioPath;
						}
						AssetFileDescriptor afd = getAssets().openFd(audioPath);
						task.execute(afd);
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// No pending item means nothing to fetch, so the progress dialog is removed in the
			// same deferred way.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Reset everything
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// Decide whether to load the saved playlist or expand the raw
			// playlist
			PlaylistStatus status = Radio113804_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Called before onDestroy() on config change
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the track info state
		if (pendingTrackInfoItem != null) {
			savedInstanceState
					.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// Get the scrollview position in this dialog
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Bind the service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}

		// Set up the ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Radio113804_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache sync task if it's running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Manage service binding
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
	protected void onToolbarSwatchReady(int toolbarColor, int paletteColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(paletteColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The repeat mode given to each loaded or expanded playlist.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets textColor from the palette or, for -1, from the toolbar theme; accentColor is derived
	 * from it through the theme, and the controls are tinted with textColor.
	 */
	private void applyToolbarColor(int paletteColor) {
		// -1 means: pick the color from the toolbar theme
		if (paletteColor == -1) {
			int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, theme_id));
			}
		} else {
			textColor = paletteColor;
		}
		accentColor = textColor;
		int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme_id != 0) {
			accentColor = ThemeUtils.getAccentColor(
	                ThemeUtils.getThemedContext( this, theme_id ),
			        textColor );
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
	 * latest title.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the local cursor, hands the playlist to the service and starts the given index. The
	 * adapter must return a non-null item for anything to be sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio113804.this, audioService.getClass());
			intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updatePlaybackUi look it up again and write the
			// service's now-playing text.
			trackTitleView = null;
			// If not yet bound, the play intent also binds, and onServiceConnected later updates
			// the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a playlist with only name, id, order and repeat mode as the manager's current list,
	 * then asks the manager to fill it from the resource arrays and save it as
	 * Radio113804_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager to build the playlist from the resources
		Intent intent = new Intent(
				"com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio113804_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio113804/radio_playlist_29";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113804_PlaylistManager.setCurrentPlaylist(builder.build());
		// Pass in IDs of the track arrays in the resources
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113804_track_files);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113804_track_titles);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113804_track_descriptions);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113804_track_types);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113804_playlist.json");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist on later calls, then restores
	 * the scroll position and runs any pending autoplay once the service is bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio113804));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request, autoPlayPending is left untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shared preferences that hold REPEAT_MODE and PLAYLIST_MODE; the scroll position is kept
	 * apart in the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.LorbeTix.MusicSince50.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The order is taken from the playlist, then from the service, and is SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.playbackOrder;
			} else if (audioService != null) {
				result = audioService.getPlaybackOrder();
			} else {
				result = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Without a saved index the list starts at row 0.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns NO_POSITION,
	 * which is stored as 0; commit writes at once, before the screen goes away.
	 */
	private void saveScrollPosition() {
		// Persist the player state and list view position
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",	playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the mode on the service, the playlist and the preferences; a null message, as sent from
	 * the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service's playlist may be a different object from this screen's list, so both get the
	 * new order.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 */
	private void showToast(String text) {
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

	/**
	 * Copies the service's playback position into newPlaylist and hands it over. If the service
	 * holds another list, different from newPlaylist, nothing is handed over.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Select the track the service is playing
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index does not point at its current item, the item is
					// looked up in newPlaylist, first by item and then by uri; for example, a
					// current item found at 7 becomes the current index 7.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state, which saveScrollPosition later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaylist() {
		// The playlist is put in the manager's static slot before the SAVE intent starts, since
		// the manager saves that current playlist.
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.action.SAVE",	null, this, Radio113804_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113804_playlist.json");
		Radio113804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load the last-saved playlist
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.action.LOAD", null,
				this, Radio113804_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113804_playlist.json");
		intent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

    /**
     * Ends the blink and forces the time view visible, so a stop during an off phase does not
     * leave it hidden.
     */
    private void stopBlink() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs this screen's list.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the app already has permission to write settings.
	 */
	private boolean canWriteSettings() {
		// On API 23 and later the grant is checked with Settings.System.canWrite.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Does nothing unless the service is on this list; otherwise it shows the position, starts
	 * polling while playing, and sets the buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaybackActive()) {
			return;
		}
		if (!audioService.isActive()) {
			setTimeText("0:00");
		} else {
			if (trackTitleView == null) {
				setTitleText(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			setTimeText( pos != -1 ? TimeFormatter.format(pos) : "0:00" );
			if (audioService.isPlaying()) {
				// Keep updating the current position and time display
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressTask,
							1000);
				}
			}
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        // Devices without telephony report PHONE_TYPE_NONE
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

	/**
	 * Builds the text representing what the listener is listening to.
	 * 
	 * @param item
	 *            The audio item.
	 * @return {@code String} containing the text representing what the listener
	 *         is listening to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String curTrack = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String insert = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					insert = item.title + " (";
					if (hasAlbum) {
						insert += album;
						if (hasArtist) {
							insert += ", " + artist;
						}
						if (hasYear) {
							insert += ", " + year;
						}
					} else if (hasArtist) {
						insert += artist;
						if (hasYear) {
							insert += ", " + year;
						}
					} else if (hasYear) {
						insert += year;
					}
					insert += ")";
				}
				if (item.isAsset()) {
					if (insert.length() > 0) {
						insert += " ";
					}
					insert += item.uri;
				}
				curTrack = insert;
			} else {
				String temp = item.uri;
				if (temp != null && temp.length() > 0) {
					curTrack = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, curTrack);
	}

	/**
	 * Checks for the storage permission before setting the sound.
	 */
	private void setItemAsSound(int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;
		int permissionCheck = ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog( getString( R.string.file_save_permission_request ),
				    new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            switch ( which ) {
				            case DialogInterface.BUTTON_POSITIVE: // Yes
				            	ActivityCompat.requestPermissions(
				            			Radio113804.this,
				                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				                        pendingRingtoneType );
				                return;
				            default: // No
								// Reset everything
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
				                return;
				            }
				        }
				    },
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Reset everything
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					}
				);
				return;
			}
			// Callback is onRequestPermissionsResult()
			ActivityCompat.requestPermissions( this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type );
			return;
		}
		// Permissions are OK, so now we can set the sound
		switch (type) {
		case 1:
			setSoundForItem(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSoundForItem(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSoundForItem(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Reset everything
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Opens the system screen that lets this package write settings; request code 50 sends the
	 * answer to onActivityResult, and No or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE: { // Yes
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
						// Result arrives in onActivityResult()
						startActivityForResult(intent, 50);
						return;
					}
					default: // No
						// Reset everything
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Reset everything
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Checks storage, the index, live streams and telephony before starting SetRingtoneService
	 * with the item, the playlist folder and the type; each failure shows a toast named after the
	 * sound type.
	 */
	private void setSoundForItem(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
					ringtoneIntent.putExtra(
							"com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM",
							item );
					ringtoneIntent.putExtra(
							"com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder );
					ringtoneIntent.putExtra(
							"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE",
							type );
					startService( ringtoneIntent );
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
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when playing on this screen's
	 * list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean use = false;
		if (playing && isPlaybackActive()) {
			use = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (use) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (use) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Finds the time view on first use, since onStop and rotation leave it unset.
     */
    private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
    }

    /**
     * Returns true if the cache service has a local file for the path.
     */
    private boolean isCachedFile( String path ) {
    	// A file counts as cached only with a bound cache service, a non-empty path, and a file on
    	// disk at the path the service gives.
    	return audioCacheService != null && path != null && path.length() > 0 &&
        	new File( audioCacheService.getItemPath( path ) ).exists();
    }

	/**
	 * Returns true if the given text differs from the last bad HTML.
	 */
	private boolean isNewBadHtml(String checkHtml) {
		// A null address is never new, so it is never fetched.
		return checkHtml != null && !checkHtml.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then removes the progress dialog and shows the info dialog
	 * in a message on the handler's thread, whatever thread the callback ran on.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Housekeeping when the task is finished
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Set up track info in member fields so the dialog can
					// show them in onPrepareDialog()
					setTrackInfoFields(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null result or the empty() instance shows only the item's title; otherwise the song title
	 * follows the item title after two line separators.
	 */
	private void setTrackInfoFields(AudioItem item, StreamMetadata metadata) {
		if (metadata == null || metadata == StreamMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String eol = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol
						+ metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Status 0 shows as offline and any other status as online, followed by the listener
			// counts, peak, maximum and bitrate, one per line.
			trackInfoShoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline
					: R.string.metadata_status_online)
					+ eol
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))
					+ eol
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))
					+ eol
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))
					+ eol
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate));
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Displays a message to the user.
	 * 
	 * @param message
	 *            Message to show the user
	 * @param listener
	 *            Listener for both buttons
	 * @param cancel
	 *            Listener for cancelling the dialog
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
	}

	/**
	 * When the refresh item does not exist yet, progressWhenReady defers the progress until
	 * onCreateOptionsMenu; the flag is also saved across rotation.
	 */
	private void showRefreshProgress() {
		boolean deferred = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			deferred = false;
		}
		progressWhenReady = deferred;
	}

    /**
     * Collapses the refresh action view and drops any deferred progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted, so read-only and removed storage both give false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
}
