/*
 * Shows a list of radio and live-stream tracks with play, pause and stop controls, and drives
 * playback by binding to an audio service and sending it intents. The playlist is either built
 * directly from resource arrays in onCreate or, when expandable, obtained from a playlist manager
 * service that loads, expands and saves a JSON file and reports back through local broadcasts
 * handled by PlaylistManagerReceiver. Playback news flows the other way: the audio service
 * broadcasts state, position, now-playing text and errors, and AudioServiceReceiver updates the
 * title, time, seek bar and buttons, but only while this screen's playlist is the same as the
 * service's. Context menu actions carry the list position as the menu item id, and the permission
 * flows park that position in pendingTrackIndex until a result callback comes back. The receivers
 * and the player binding are set up in onStart and released in onStop, so service broadcasts only
 * reach this screen between those two calls.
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
import android.graphics.Color;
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
 * A playlist of live streams and radio stations and a service for playing them.
 */
@SuppressWarnings({"deprecation", "SameParameterValue"})
public class Radio113820 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
	// the progress dialog is what starts the background track-info lookup.
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// Request code for the system write-settings screen; onActivityResult matches it to retry the
	// pending sound assignment.
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	// context menu groups
	private static final int TYPE_RINGTONE = 1;
	// The three sound types also serve as permission request codes passed to requestPermissions,
	// so onRequestPermissionsResult can tell which kind of sound was asked for from the code
	// alone; any other code goes to the superclass.
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 3;
	private static final int TYPE_SHARE_TRACK = 4;
	// Context menu group ids; onContextItemSelected switches on the group while the item id
	// carries the list position.
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// Written to audioService.playerType and sent as the PLAYER_TYPE extra on play requests from
	// this screen.
	private static final int PLAYER_TYPE_AUDIO = 3;
	// Same file name is passed to the playlist manager for load, save and expand requests, so all
	// three act on one file.
	private static final String PLAYLIST_FILENAME = "Radio113820_playlist.json";

	private static boolean showStatusUpdates = true;
	// Static, so one helper is shared by every instance of this screen; only isParentReachable
	// uses it.
	private static AndromoActivity.ParentChecker parentCheckHelper = new AndromoActivity.ParentChecker();

	// Holds the last non-white main swatch color from onToolbarSwatchReady, painted onto the
	// control bar.
	private int toolbarColor;
	// Last text passed to setTrackTitle; it survives rotation through the instance state and is
	// compared with the no_track string to decide whether a stopped service blanks the title.
	private String statusText;
	// Set in onServiceConnected and cleared only in onDestroy; most methods null-check it because
	// clicks and broadcasts can arrive before the binding completes.
	private AudioService audioService;

	// Receives broadcasts from the audio service
	private AudioServiceReceiver audioServiceReceiver;
	// Set by cacheConnection; while audioCacheService is null, download and delete requests are
	// sent to the cache service as startService intents instead of direct calls.
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	// Receives broadcasts from the SetRingtone service
	private SetRingtoneReceiver setRingtoneReceiver;

	// Receives broadcasts from the playlist manager service
	private PlaylistManagerReceiver playlistManagerReceiver;
	// Obtained in onCreate and used by onStart and onStop to register and unregister the three
	// receivers.
	private LocalBroadcastManager broadcastManager;
	// Cancelled and cleared in onStop so a sync never outlives the visible screen.
	private CacheSyncTask cacheSyncTask;
	// Layout of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
	// onSaveInstanceState.
	private View trackInfoView;
	// The trackInfo strings and scroll offset are the dialog's content; they are set before
	// showDialog so onPrepareDialog can copy them into the view, and they are saved across
	// rotation.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Item whose info is being looked up; non-null means a lookup is pending, and it is parcelled
	// on save so onCreate treats the lookup as still pending after rotation.
	AudioItem trackInfoItem;
	// Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	TrackInfoTask trackInfoTask;
	// URL whose info page failed with code -3 or -1; isHtmlChanged returns false for it, so a
	// later request for the same stream skips the network and shows empty metadata.
	volatile String lastBadHtml;
	// True when the track arrays need expanding by the playlist manager; this picks loading a file
	// over building the list directly, and gates saving in onStop and reloading in onRestart.
	private boolean playlistExpandable;
	// True only on a fresh launch that did not come from a notification; consumed once by
	// refreshList or onServiceConnected, whichever first has both a playlist and the service.
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Refresh menu item whose expanded action view shows progress; null until the options menu
	// exists, and kept null when no refresh action is needed.
	private MenuItem refreshMenuItem;
	// Remembers a request to show refresh progress made before the menu existed;
	// onCreateOptionsMenu replays it.
	private boolean startProgressWhenReady;
	// Decides whether the refresh item stays in the options menu; set when the playlist is
	// expandable.
	private boolean needRefreshAction;
	// True while the track info dialog is up; cleared by its OK button and by cancelling.
	boolean showingTrackInfo;

	/**
	 * Current playlist, can be null
	 */
	private Playlist playlist;
	private MetadataLoader metadataLoader;
	// Views are looked up lazily; seekBar and trackTitleView are cleared in onStop, and
	// trackTitleView also in playTrack, so the next use looks them up again.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Stays -1 until onCreate fills it from the theme; used to pick the app name for the share
	// text fallback.
	int defaultColorIndex = -1;
	// A value of -1 means no sound assignment is waiting; both fields are set before any
	// permission prompt and reset after the result, a refusal or a cancel.
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	// Refreshed from preferences in each onStart.
	private PlayerType playerMode = PlayerType.STREAM;
	// One toast is kept and reused so a new message replaces the one on screen instead of queueing
	// behind it.
	private Toast toast = null;
	// Placeholder tints; applyThemeColors, always called at the end of onCreate, overwrites
	// tintColorDark and usually tintColor.
	private int tintColor = -536870913;
	private int tintColorDark = -536870913;
	// serviceBinding stops onStart from issuing a second bind while one is in flight; onStop
	// resets both flags after unbinding.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Gate which context menu entries appear and whether selecting them acts; with these values
	// sharing is offered and the three sound entries are not.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	// When true, the share item is pinned to the toolbar; when false it is removed from the menu.
	private boolean shareInActionBar = true;
	// Toggled on every blink tick to alternate the time display between shown and hidden.
	private boolean blinkVisible = false;
	// Created on the thread that constructs the activity, the main thread, so posting to it moves
	// dialog and toast work from task callbacks onto the UI thread.
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// Track index from the launching intent's AutoPlayTrack extra, -1 when absent; like
	// autoPlayOnStart it is consumed once.
	private int autoPlayTrack = -1;

	// On connect, adopts the service's playlist object when it holds the same list, otherwise
	// hands this screen's list to the service, and then applies any pending auto-play.
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this list when the screen attaches gets the blinking
			// time display right away, since no Paused broadcast will arrive for it.
			if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				// handle first time resuming
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				final Playlist svcPlaylist = audioService.getPlaylist();
				if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
					// When both lists are the same, the service's object is kept so the current
					// index and player state shown match what is really playing, and the adapter
					// is switched to it too.
					if (playlist.isSameAs(svcPlaylist)) {
						// the lists are the same, so use the service's copy
						playlist = svcPlaylist;
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapt != null) {
							adapt.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// no playlist currently assigned to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
					audioService.setAutoPlay(false);
				}
				// Example: service stopped gives true; paused on another list gives true; playing
				// anything, or paused on this very list, gives false, so reopening the screen
				// never interrupts or restarts a session already in progress.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track from the intent wins over autoPlayOnStart; both flags are
				// cleared so auto-play happens at most once per launch, even when canAutoPlay is
				// false.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// On connect the service is told which cache file to use and is given this screen's
			// own cache file name to merge.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio113820_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			metadataLoader = null;
		}
	};

	// Each tick flips the time display's visibility, which marks paused playback; stopBlinking
	// stops the timer and leaves the view visible.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the time display every second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the position from the service, where -1 means no position and is shown as
			// 0:00, and re-posts itself one second later only while the service reports playing,
			// so the loop ends by itself when playback stops.
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The loop rides on the seek bar's message queue while a seek bar exists,
						// and on the time view's otherwise; updatePlaybackUi starts it again.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Path without a seek bar; setTimeText above has already looked up
				// currentTimeView, which the re-post here depends on.
				final int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Broadcast receiver for the set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcast receiver for the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Loaded and expanded lists replace the current playlist with repeat reset to off and the
		 * old playback order kept; not-loaded triggers an expansion, and an expansion error only
		 * hides the refresh progress.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// we loaded the playlist file successfully
				final boolean sendToService = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Both values are read before playlist is replaced, because getPlaylistMode reads
				// the old playlist's order; sendToService was also computed against the old list,
				// so a service busy with some other list is left alone.
				final Playlist.RepeatMode previousRepeatMode = playlistRepeatModeOff();
				final Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				// The manager hands the new list over through a static field rather than the
				// intent.
				Playlist freshList = Radio113820_PlaylistManager.getCurrentPlaylist();

				if (freshList != null) {
					// reapply settings to new playlist
					playlist = freshList;
					playlist.repeatMode = previousRepeatMode;
					playlist.playbackOrder = playbackOrder;

					// update service current list too
					syncServicePlaylist(playlist);

					// Rebinds the adapter, which may also start auto-play, then sends the list
					// back to the manager to be saved under the same file name.
					refreshList();
					savePlaylistFile();
					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}

					updatePlaybackUi();

					// Same first-resume handling as in onServiceConnected, now that the list the
					// service holds may match.
					if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						// handle first time resuming
						startBlinking();
					}
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// we did not load the playlist file, so expand it (the callback will save the playlist)
				expandPlaylist();
			} else if ("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// we've expanded the playlist
				final boolean sendToService = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Same steps as the loaded case but without saving, since expandPlaylist asked the
				// manager to save after expanding; the refresh progress is hidden whether or not a
				// list arrived.
				final Playlist.RepeatMode previousRepeatMode = playlistRepeatModeOff();
				final Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
				final Playlist freshList = Radio113820_PlaylistManager.getCurrentPlaylist();

				if (freshList != null) {
					playlist = freshList;
					playlist.repeatMode = previousRepeatMode;
					playlist.playbackOrder = playbackOrder;

					syncServicePlaylist(playlist);

					refreshList();
					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
				}

				hideRefreshAction();
			} else if ("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing
			} else if ("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for a name it does not know, and only ERROR_EXPANDING
				// leads to any action.
				final String statusName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Broadcast receiver for the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist, so
		 * playback started from another list never changes this UI.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlaybackActive()) {
				if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
					// the state changed, so update
					final String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
					intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant, since valueOf throws on
					// a missing or unknown name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// A new track is being prepared: show its now-playing text, show the pause
						// button, stop blinking and reset the time to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						// Example: with statusText equal to the no_track string the title stays as
						// it is; with any other text, such as the last track's name, the title is
						// blanked.
						case Stopped:
							resetProgress();
							updatePlayButtons(false);
							stopBlinking();

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// updatePlaybackUi restarts the one-second progress loop that ended when
						// playback last stopped.
						case Playing:
							updatePlaybackUi();
							updatePlayButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;

						default:
							break;
					}

					// Rows are redrawn after every state change so each row's state follows the
					// service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();

				} else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
					// SEEK_POSITION defaults to 0 when missing; the seek bar is updated only if it
					// has been looked up.
					if (seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						final int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");

					// Empty or missing text becomes the no_track string; non-empty text that
					// arrives while the service is stopped is blanked, unless the title currently
					// shows no_track.
					if ((trackTitle == null) || (trackTitle.length() == 0)) {
						trackTitle = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
					setTrackTitle(trackTitle);

				} else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
					// Errors replace the title text; a missing message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Synchronizes the cache states of the playlist items with the cache service
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio113820 activity;

		/**
		 * Walks each playlist item the cache service knows and reconciles its cache state with the
		 * files on storage and with the player, stopping early when cancelled; it returns whether
		 * anything changed so onPostExecute knows to redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			// Needs both a playlist and the cache service; without either it reports no change.
			if ((list != null) && (activity.audioCacheService != null)) {
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// The current item only counts when the service is playing this list;
					// otherwise AudioItem.empty() stands in so no row matches.
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned item whose file is gone, or whose storage is not
								// mounted, loses its pin.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is a downloadable, non-live track.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!sameList || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row mirrors the service: playing and streaming gives
							// STREAMING, playing gives PLAYING, paused gives PAUSED, and any other
							// state skips the row without marking a change.
							if (sameList && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the pin and file reconciliation runs; no
					// downloads are started and no play states are touched.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									// Pinned with its file present needs nothing, so the loop
									// moves on without marking a change.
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled, something changed and the
			// recycler view still exists.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Extracts now playing text
	 * @param item track item
	 */
	@SuppressWarnings("StringConcatenationMissingWhitespace")
	private String buildNowPlayingText(AudioItem item) {
		// Example: title Song, artist A, no album, year 1999 becomes Song (A, 1999); a remote item
		// then gets a space and its URI appended; an empty title uses the raw URI alone. The text
		// is always wrapped in the listening_to string, even when empty.
		String trackText = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// if additional track info is available, add it to the track text
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasYear = ((year != null) && (year.length() > 0));
				// The parenthesis is only added when at least one of artist, album or year is
				// non-empty, with commas only between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items get their address appended so the shared text points at the stream.
				if (item.isRemote()) {
					title += (title.length() > 0 ? " " : "") + item.uri;
				}
				trackText = title;
			} else {
				// the track title is empty, so use the raw URL
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					trackText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	// Records the pending sound type and track first so the permission callbacks can finish the
	// job; with storage permission already granted it applies the sound at once and clears the
	// pending values.
	private void applySoundWithPermission(int soundType, int trackIndex) {
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;

		// soundType doubles as the request code, which onRequestPermissionsResult switches on.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explains the need for storage permission first when the system says a rationale
				// should be shown.
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							// OK requests the permission using the pending type as the request
							// code.
							case DialogInterface.BUTTON_POSITIVE:
								// request the permission if okay clicked
								ActivityCompat.requestPermissions(Radio113820.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;

							// The same listener serves both buttons, so Cancel lands here and
							// drops the pending request.
							default:		// cancel, neutral
								// clear pending permission
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// clear pending permission
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					soundType);
				// callback continues in onRequestPermissionsResult()
			}
			// Returns with the pending values still set, because onRequestPermissionsResult needs
			// the track index to finish.
			return;
		}

		// Only the three sound types act here; any other value just clears the pending request.
		switch (soundType) {
			case TYPE_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case TYPE_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case TYPE_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// clear pending permission
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the playlist file
	 * @param maxAgeMilliseconds maximum age of the playlist file
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED when the file is no older than
		// maxAgeMilliseconds, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
		// list; 86400000 ms is one day.
		Intent loadIntent = new Intent("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.action.LOAD", null,
			this, Radio113820_PlaylistManager.class);
		loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Shows the track info dialog for the given item
	 * @param audioItem track item
	 * @param metadata stream metadata, can be null
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Clearing the task and item ends the pending-lookup state before anything is shown, so a
		// rotation now saves no lookup to redo.
		trackInfoTask = null;
		trackInfoItem = null;

		// The dialog work is posted to the main-thread handler so this method can be called from a
		// lookup callback.
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// Metadata counts as present unless it is null or the shared empty instance, which
				// is compared by identity; a non-empty song title is added below the item title
				// after a blank line.
				if ((metadata != null) && (metadata != StreamMetadata.empty())) {
					final String newLine = System.getProperty("line.separator");

					trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? (audioItem.title + newLine + newLine + metadata.getSongTitle()) : audioItem.title);
					// A non-zero status picks the online text; listener counts and bitrate follow
					// on separate lines.
					trackInfoShoutcast = getString((metadata.status != 0)
					                               ? R.string.metadata_status_online
					                               : R.string.metadata_status_offline);
					trackInfoShoutcast += newLine
						+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
					trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
					trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
					trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}
				// Stream info carries no artist, album or year, so those sections end up hidden by
				// onPrepareDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// The fields must be set before showDialog, because onPrepareDialog copies them
				// into the view.
				showDialog(DIALOG_TRACK_INFO);

				isHtmlChanged(audioItem.uri);
			}
		});
	}

	// Applies the order to this screen's list and to the service's list, stores it under
	// PLAYLIST_MODE and shows the message only when it is non-empty; the options menu passes null
	// to stay silent.
	private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String message) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
		}
		final Playlist svcList;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		} else {
			svcList = null;
		}
		if (svcList != null) {
			svcList.playbackOrder = playbackOrder;
		}
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// Applies the repeat mode to the service and to this list, stores it under REPEAT_MODE, and
	// shows the message only when it is non-empty.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that tells them apart by the button id; back or a touch
		// outside goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * @param url stream URL
	 * @return true if the URL differs from the last one that returned bad HTML
	 */
	private boolean isHtmlChanged(String url) {
		// A null URL returns false, as does the URL stored in lastBadHtml.
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Whether the cached file for the given path exists
	 */
	private boolean isCachedFileAvailable(String path) {
		// The cache service turns the stored file name into a full path; false when that service
		// is not connected or the name is null or empty.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(audioCacheService.getItemPath(path)).exists();
	}

	// Parks the sound type and track before sending the user to the system write-settings screen,
	// which returns through onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		// capture pending call
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;

		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// request the permission if okay clicked
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app only.
						intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;

					default:		// cancel, neutral
						// clear pending permission
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// clear pending permission
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 */
	private void syncServicePlaylist(Playlist curList) {
		// Gives curList to the service, carrying over the service's current track and player state
		// when the service already holds the same list; if the service holds a different list, the
		// service is left alone. With no service list, curList is handed over as it is.
		if ((audioService != null) && (curList != null)) {
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				Playlist.prepare();
				// Callers set playlist to curList beforehand, so a match here skips the index
				// search and only copies the player state.
				if (!svcList.matches(playlist)) {
					if (!svcList.isSameAs(curList)) {
						return;
					}
					// determine the current track
					int svcIndex = svcList.getCurrentIndex();
					// The service's own index is trusted only when its item agrees with the
					// service's current item; otherwise the current item is searched in curList,
					// first by object and then by URI, and the index is kept only if valid.
					if ((svcIndex == -1) || !AudioItem.areSame(svcList.getItem(svcIndex), audioService.getCurrentItem())) {
						// try getting current index using object reference, then url
						final AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							svcIndex = curList.indexOf(curItem);
							if (svcIndex == -1) {
								svcIndex = curList.indexOfUri(curItem.uri);
							}
						} else {
							svcIndex = -1;
						}
					}
					if (curList.isValidIndex(svcIndex)) {
						curList.setCurrentIndex(svcIndex);
					}
				}
				// The new list takes the service's live state so rows show the right playing
				// marks.
				curList.playerState = audioService.getState();
			}
			// update the service with the new list
			audioService.setPlaylist(curList);
			audioService.playerType = PLAYER_TYPE_AUDIO;
		}
	}

	// Empty or null messages are ignored.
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

	// A white swatch means to use the toolbar theme's text color; if there is no toolbar theme,
	// tintColor keeps its previous value. tintColorDark becomes the theme's accent derived from
	// the tint, or the tint itself. The play, pause and stop icons and the title and time texts
	// are then tinted.
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == Color.WHITE) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor = swatchColor;
			}
		} else {
			tintColor = swatchColor;
		}
		tintColorDark = tintColor;
		final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}

		final TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(tintColor);
		}

		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the current audio item as a particular kind of system sound
	 * @param soundTarget type of sound
	 */
	private void setAsSound(int trackIndex, int soundTarget) {
		// Checks in order that storage is mounted, that a playlist exists, that the index is
		// valid, that the item is not a live stream and, for ringtones, that the device has
		// telephony; then passes the item, folder and type to SetRingtoneService. Each failure
		// shows a toast.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundTarget)),
				Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (item != null) {
				// no set-as for live streams
				if (item.type.isLiveStream()) {
					final String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundTarget));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					return;
				}

				// can't set ringtones unless the phone operates as phone
				if (!hasTelephony() && (soundTarget == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", soundTarget);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current time display
	 * @param timeLabel text to display
	 */
	private void setTimeText(String timeLabel) {
		// The view is looked up on first use and kept until onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeLabel);
		}
	}

	/**
	 * Starts playing the item at the selected position
	 * @param trackIndex item position
	 */
	private void playTrack(int trackIndex) {
		// Sets the current index, takes the item from the adapter, and does nothing more when the
		// adapter or the audio service is missing; recyclerView must already exist.
		if (playlist != null) {
			// update the current item
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item;

		// determine what is being played
		final PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
		item = (adapt != null) ? (AudioItem) adapt.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_AUDIO;
			audioService.setAutoPlay(false);
			// The index goes in TRACK_INDEX so the service starts that exact track.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi read the now-playing
			// text again, because it only sets the title while this view is null.
			trackTitleView = null;
			// Binding with the same intent lets the connection callback refresh the UI once the
			// service is up.
			if (!serviceBound) {
				// the service isn't running, so set status to pending and start and bind it
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// the service is already running so update the UI
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Sets the title text view
	 * @param title text to display
	 */
	private void setTrackTitle(String title) {
		// statusText is kept even when the title view is not found yet.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Lists arriving from the playlist manager always start with repeat off.
	private static Playlist.RepeatMode playlistRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Gets the name of the type of sound corresponding to the given value
	 * @param soundType type of sound
	 */
	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types are mapped; any other value throws
		// IllegalArgumentException.
		int resourceID;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceID = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceID = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resourceID);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Hands the manager an empty list with this screen's name, id and playback order, plus the
		// resource ids of the four track arrays; the manager fills in the tracks, saves the file
		// because SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED.
		final Intent expandIntent = new Intent("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio113820_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Radio113820/radio_playlist_15";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the class name, the same as for the list built directly in onCreate.
		builder.id = getClass().getName();

		// The placeholder must be in place before the service starts, since it is handed over
		// through a static field.
		Radio113820_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113820_track_files);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113820_track_titles);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113820_track_descriptions);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113820_track_types);

		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

	private void refreshList() {
		// The first call creates the adapter with this screen's row layout, later calls only swap
		// the playlist, and both restore the saved scroll position.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113820));
		} else {
			PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapt != null) {
				adapt.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Same auto-play rules as in onServiceConnected: an explicit track wins, and
		// autoPlayOnStart is cleared once both the list and the service are present.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Example: service stopped, or paused on another list, starts the track; paused on
				// this same list leaves it paused.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// Holds the playback order and repeat mode settings, under a file name separate from the
		// per-screen preferences used for the scroll position.
		return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
	}

	// Falls back from this playlist's order to the service's order, and to SEQUENTIAL when neither
	// exists.
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder result;
		result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.playbackOrder;
			} else {
				// no current playlist, so get playlist mode from audio service
				if (audioService != null) {
					result = audioService.getPlaybackOrder();
				} else {
					result = Playlist.PlaybackOrder.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	private void restoreScrollPosition() {
		// Reads listIndex from this screen's private preferences, 0 when never saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;

		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, with -1 (no row fully visible) saved as 0,
			// together with the player state name and current track index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		// Only acts when the time view exists, and then leaves it visible so a stop never leaves
		// it hidden mid-blink.
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaybackActive() {
		// True only when the service reference exists and its playlist is the same as this
		// screen's; most UI updates depend on it.
		return (audioService != null)
			&& (playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Whether the app may write system settings
	 */
	private boolean canWriteSettings() {
		// Android 6.0 (API 23) and later need explicit write-settings permission; older releases
		// always allow it.
		boolean result = true;	// true if < M
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// Looks up the seek bar if needed, then resets both the bar and the time text to zero.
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
	 * Whether the phone operates as phone
	 */
	private boolean hasTelephony() {
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Whether the external storage volume is accessible
	 */
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// Expanding the refresh item's action view shows progress; if the menu does not exist yet, the
	// flag lets onCreateOptionsMenu show it later.
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Clears the flag too, so a later menu creation does not bring the progress back.
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void updatePlaybackUi() {
		// Does nothing unless this list is the service's; for an active service it sets the title
		// only when no title view is cached, shows the position and starts the one-second loop
		// while playing, and otherwise shows 0:00.
		if ((audioService != null) && isPlaybackActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int pos = audioService.getPosition();
				setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylistFile() {
		// The manager broadcasts PLAYLIST_SAVED when done, which the receiver ignores.
		final Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.action.SAVE", null,
			this, Radio113820_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// the playlist is handed over by reference because it could be large
		Radio113820_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(final boolean isPlaying) {
		// The pause button shows only while the service is playing this list; play and pause swap
		// visibility and stop is left alone.
		boolean playing = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) return;
		// start playback with the item at the clicked position
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// The menu item id is the list position and the group id selects the action, which
		// onContextItemSelected reads back; invalid positions get no entries.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			// create context menu for the item at the clicked position
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(TYPE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(TYPE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(TYPE_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113820_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentCheckHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the settings screen retries the pending sound only if writing settings
		// is now allowed and both pending values are set; storage permission may then still be
		// requested.
		switch (requestCode) {
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
						applySoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					// clear pending permission
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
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
		// Play hands this playlist to the service and starts its current index, or 0 without a
		// playlist; pause and stop go to the service only when it is connected.
		if (view != null) {
			int viewID = view.getId();

			if (viewID == R.id.play) {
				if (audioService != null) {
					Intent intent;

					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewID == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewID == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewID == R.id.prev) {
				// With the service playing this list, the service moves the track; otherwise only
				// the playlist cursor moves and the rows are redrawn, without starting playback.
				if (isPlaybackActive()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio113820.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewID == R.id.next) {
				if (isPlaybackActive()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null) {
						adapt.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio113820.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewID == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as shuffle, so the button always toggles
				// between the two.
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewID == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (rmode) {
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
		// The item id carries the list position; -1 and unknown groups fall through to the
		// superclass.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// Only stores the item and shows the progress dialog; onPrepareDialog starts the
				// actual lookup.
				case MENU_GROUP_TRACK_INFO:
					// context menu item selected for an item
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							// get and show info about the selected item
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Write-settings permission comes first on Android 6.0 and later, then storage
				// permission in applySoundWithPermission, then setAsSound.
				case TYPE_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							applySoundWithPermission(TYPE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(TYPE_RINGTONE, position);
						}
					}
					break;

				case TYPE_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							applySoundWithPermission(TYPE_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, position);
						}
					}
					break;

				case TYPE_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							applySoundWithPermission(TYPE_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(TYPE_ALARM_SOUND, position);
						}
					}
					break;

				// Shares the item's now-playing text as plain text through the system chooser
				// flow.
				case TYPE_SHARE_TRACK:
					if (shareAllowed) {
						// share the item at the given position
						Intent intent = null;

						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);

							if (item1 != null) {
								String trackText = buildNowPlayingText(item1);

								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to, ColorHelper.getAppName(Radio113820.this, defaultColorIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							} else {
								Toast.makeText(Radio113820.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio113820.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) startActivity(intent);
					}
					break;

				// Builds a pending play intent for this track, carrying the playlist id and a
				// pending load intent so the service can restore this playlist, then has the cache
				// service download the track and fire the play intent when done.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);

						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							final Intent downloadAndPlayIntent;
							// Each pending intent gets its own request code from
							// RequestCodes.next, so the play and load intents are not merged into
							// one.
							final int requestCode = RequestCodes.next();
							final Playlist curList = playlist;
							final String title = audioItem.title;

							Intent playAudioIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);

							playAudioIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);	// track position in list
							playAudioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
							if (curList != null) {
								playAudioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", curList.id);
							}
							playAudioIntent.putExtra(
									"com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
									Radio113820_PlaylistManager.getActionPrefix());
							// The title extra is left out when there is no title.
							if ((title == null) || title.isEmpty()) {
								// no title to pass
							} else {
								playAudioIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
							}
							// restores the current playlist when resuming playback
							final Intent loadPlaylistIntent;

							loadPlaylistIntent =
								Radio113820_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playAudioIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

							final PendingIntent playPendingIntent =
								PendingIntent.getService(this, requestCode, playAudioIntent, 0);

							// The direct call is used when the cache service is connected;
							// otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY
							// set.
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
								} else {
									downloadAndPlayIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									downloadAndPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
									downloadAndPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
									downloadAndPlayIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadAndPlayIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							final Intent downloadIntent;

							if (audioCacheService == null) {
								downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;

				case MENU_GROUP_CANCEL:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case MENU_GROUP_PLAY:
				case MENU_GROUP_RESUME:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE:
					// Pause and stop only act when the chosen row is the current track of the list
					// the service is playing.
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_GROUP_STOP:
					if ((audioService != null) && (playlist != null)
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_GROUP_RESET:
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						// On the current track the player seeks to zero and the cached size is
						// reset; on other rows only the size is reset, and only when the cache
						// service is connected.
						if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
							audioService.playerType = PLAYER_TYPE_AUDIO;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapt = recyclerView.getAdapter();
							if (adapt != null) {
								adapt.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_GROUP_DELETE:
					// Removes the cached copy of the track, through the connected service or a
					// DELETE intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							final Intent deleteIntent;

							if (audioCacheService == null) {
								deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views first, then restores saved state, then reads the launch intent, and only
		// then decides where the playlist comes from, because that decision depends on whether
		// track info was pending.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio113820_activity_title);

		// The controls stub is inflated with the radio controls; NO_ID keeps the ids from the
		// inflated layout.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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

		// The recycler view must exist in the layout, as it is used without a null check here and
		// elsewhere.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);	// size does not change at runtime

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColorIndex == -1) {
			defaultColorIndex = ColorHelper.getThemeIndex(this);
		}

		boolean trackInfoPending;
		// Track info counts as pending if the dialog was showing or a lookup was still running.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start so a rotation does not start the track
			// again.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// only start the first playlist item when not resuming
		autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

		// If the manager is idle, an expandable list is loaded from file, and otherwise the list
		// is built straight from the four resource arrays and shown.
		if (!Radio113820_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113820_track_types, R.array.Radio113820_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; with track info showing or pending
				// the maximum age is 0 instead.
				requestPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);	// 1 day
			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.name = "Radio113820/radio_playlist_15";
				builder = builder.addTracks(
						this,
						R.array.Radio113820_track_files,
						R.array.Radio113820_track_titles,
						R.array.Radio113820_track_descriptions,
						R.array.Radio113820_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is already busy, so no new request is sent; its broadcast will deliver
			// the list. The expandable flags are recomputed only on a fresh start, and the
			// progress shows if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113820_track_types, R.array.Radio113820_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio113820_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display windisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (windisplay != null) {
			displayRotation = windisplay.getRotation();
		}

		// White means use the toolbar theme's colors in applyThemeColors.
		applyThemeColors(Color.WHITE);	// always apply theme
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog is built once and reused, its content filled in onPrepareDialog on each
		// show; OK and cancel clear showingTrackInfo.
		Dialog newDialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				newDialog = new AlertDialog.Builder(this)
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
				return newDialog;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				newDialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling cancels the running lookup and removes the dialog, so the next
				// showDialog builds it again and onPrepareDialog starts a fresh lookup.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return newDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater inflater = getMenuInflater();

		// Share is pinned or removed according to shareInActionBar; the refresh item is kept only
		// when needRefreshAction is set, and a progress request made earlier is replayed now.
		inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);

		if (shareInActionBar) {
			MenuItem shareItem = optionsMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, optionsMenu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any lookup and drops the service reference, since the activity will not use it
		// again.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		// Share uses the service's now-playing text and remote URL while the service is active;
		// otherwise the current playlist item's text; and if the text is still empty, the app
		// name.
		switch (item.getItemId()) {
			case R.id.share:
				String trackText = "";	// used to hold track and description

				if ((audioService != null) && audioService.isActive()) {
					final String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}

					final AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.isRemote()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += item1.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColorIndex));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

/* playlist mode */
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;	// allow default handler to toggle menu checkbox
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;	// allow default handler to toggle menu checkbox
				break;

/* repeat mode */
			case R.id.repeat_mode_all:
				// Repeat entries only count as handled when a playlist exists; otherwise they fall
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Saves the scroll position first so refreshList can restore it after the expanded
				// list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
		// The scroll position is saved on every pause so refreshList can restore it later.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section, artist, album, year, stream status and description, is shown with
				// its heading and rule only when its text is non-empty; the title falls back to
				// track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (text != null) {
						text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View dataRuler = trackInfoView.findViewById(R.id.artist_line);
					TextView data = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoArtist);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					dataRuler = trackInfoView.findViewById(R.id.album_line);
					data = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoAlbum);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					dataRuler = trackInfoView.findViewById(R.id.year_line);
					data = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoYear);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					dataRuler = trackInfoView.findViewById(R.id.shoutcast_line);
					data = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoShoutcast);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					dataRuler = trackInfoView.findViewById(R.id.description_line);
					data = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoDescription);
							data.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the scroll view
							// knows its content height.
							final ScrollView track_info_scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (track_info_scroller != null) {
								track_info_scroller.post(new Runnable() {
									@Override public void run() {
										track_info_scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (dataRuler != null) {
							dataRuler.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Runs each time the progress dialog is prepared: live streams fetch remote stream
				// info, assets are read through a file descriptor, and any other track is fetched
				// by URI; all paths end in the info dialog.
				final AudioItem item = trackInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URL is in lastBadHtml skips the fetch and shows empty
						// metadata at once.
						if (isHtmlChanged(item.uri)) {
							this.trackInfoItem = item;
							final RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
							    @Override
							    public void onLoaded(StreamMetadata metadata) {
							        showTrackInfo(item, metadata);
							    }

							    @Override
							    public void onError(String url, int code) {
							        // A page without a status line (codes -3 and -1) keeps its address.
							        if (code == -3 || code == -1) {
							            // Remembering the URL makes the next request for the same
							            // stream skip the fetch.
							            lastBadHtml = url;
							        }
							        showTrackInfo(item, StreamMetadata.empty());
							    }
							};
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{ item.uri });
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						this.trackInfoItem = item;
						final TrackInfoCallback callback = new TrackInfoCallback() {
						    @Override
						    public void onTrackInfo(TrackInfo info) {
						        trackInfoTask = null;
						        trackInfoItem = null;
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
						// The playlist folder is prefixed when set, so folder tracks with uri
						// a.mp3 opens tracks/a.mp3 in the assets.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String path = item.uri;
								if ((playlist.folder != null) && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}

								assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							} catch (IOException ex) {
								// Failing to open the asset clears the pending lookup and posts a
								// toast naming the track.
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								// show warning
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(
													Radio113820.this,
													getString(R.string.error_cannot_get_specified_track_info, item.title),
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							FetchTrackInfoTask fetchInfoTask = new FetchTrackInfoTask(callback);
							trackInfoTask = fetchInfoTask;
							fetchInfoTask.execute(new String[]{ item.uri });
						}
					}
				} else {
					// show warning
					if (handler != null) {
						// Without an item there is nothing to look up, so a toast is shown.
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(Radio113820.this, getString(R.string.error_cannot_get_unspecified_track_info), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		return super.onPrepareOptionsMenu(optionsMenu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type passed in applySoundWithPermission; on a grant the
		// sound is set for pendingTrackIndex, and the pending values are cleared whatever the
		// outcome.
		switch (requestCode) {
			case TYPE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case TYPE_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case TYPE_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// clear pending permission
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, an EXPANDED status expands again and a SAVED status reloads the
		// file if no older than a day; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio113820_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int before widening to long.
				long maxAgeMilliseconds = 1000 * 60 * 60 * 24;	// 1 day
				requestPlaylistLoad(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// The in-progress item is saved so onCreate knows a lookup was pending; key names must
		// match the ones read in onCreate.
		if (trackInfoItem != null) state.putParcelable("GettingTrackInfo", trackInfoItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise no value is
		// stored and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View track_info_scroller = trackInfoView.findViewById(R.id.scrollview);
			if (track_info_scroller != null) {
				trackInfoScrollY = track_info_scroller.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds the player service once, guarded by serviceBinding, then registers each receiver
		// only if onStop has cleared it, and finally refreshes the playback UI.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// The filter lists every action AudioServiceReceiver handles; an action left out here
			// would never reach it.
			final IntentFilter playerFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// listen for new audio to play
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter rtFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			rtFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			// listen for audio files to set as ringtone
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, rtFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter listFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listFilter.addAction("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listFilter.addAction("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listFilter.addAction("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listFilter.addAction("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.broadcast.ERROR");
			listFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			// listen to the playlist maintenance service
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, listFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio113820_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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
		// Cached views are dropped so they are looked up fresh after a restart, and the refresh
		// progress and its pending flag are cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int mainarg, int vibarg) {
		// A non-white main color paints the control bar; the vibrant color goes to
		// applyThemeColors, where white means the theme's colors.
		if (mainarg != Color.WHITE) {
			this.toolbarColor = mainarg;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(vibarg);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
