/*
 * Runs a radio screen that holds a playlist built from resource arrays, binds to AudioService in
 * onStart and unbinds in onStop, and mirrors playback in play/pause buttons, a title line and a
 * blinking elapsed-time label driven by local broadcasts. Expandable playlists are loaded,
 * expanded and saved by a separate playlist manager service, and PlaylistManagerReceiver hands
 * each result to the adapter and the audio service. Buttons and the per-track context menu mostly
 * send action intents to the audio or cache service. Sound-setting requests wait in the
 * pendingPermission fields until a dialog, the settings screen or a permission result resumes
 * them.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back, so list taps and button presses both arrive here.
 */
public class Radio113824 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
/**
 * -1 means the theme index has not been resolved yet. onCreate fills it from
 * ColorHelper.getThemeIndex, and the share paths pass it to ColorHelper.getAppName for their
 * fallback text.
 */
int colorTheme = -1;

// dialog ID
private static final int DIALOG_TRACK_INFO = 2;
/**
 * Indeterminate progress dialog shown while track details load. onPrepareDialog starts the lookup,
 * and showTrackInfo removes this dialog before it shows DIALOG_TRACK_INFO.
 */
private static final int DIALOG_GETTING_TRACK_INFO = 3;

// View IDs
private static final int BUTTON_PLAY = R.id.play;
private static final int BUTTON_PAUSE = R.id.pause;
private static final int BUTTON_STOP = R.id.stop;
private static final int BUTTON_PREV = R.id.prev;
private static final int BUTTON_NEXT = R.id.next;
/**
 * Only the Stopped branch of AudioServiceReceiver looks this view up, so seekBar stays null on
 * other paths and each use checks for that.
 */
private static final int BUTTON_SEEK_BAR = R.id.seekbar;
private static final int VIEW_TRACK_TITLE = R.id.track_title;
private static final int VIEW_TIME_CURRENT = R.id.time_current;
private static final int RECYCLER = R.id.recycler;
private static final int INDICATOR_REPEAT = R.id.indicator_repeat;
private static final int INDICATOR_SHUFFLE = R.id.indicator_shuffle;

// Context Menu IDs
private static final int CONTEXT_MENU_RINGTONE = 1;
/**
 * Each value is used as the menu group id while the item id carries the track position:
 * onCreateItemContextMenu adds entries that way, and onContextItemSelected reads getItemId as the
 * position and getGroupId as the action.
 */
private static final int CONTEXT_MENU_NOTIFICATION = 2;
private static final int CONTEXT_MENU_ALARM = 3;
private static final int CONTEXT_MENU_SHARE = 4;
private static final int CONTEXT_MENU_TRACK_INFO = 6;
private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
private static final int CONTEXT_MENU_DOWNLOAD = 12;
private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
private static final int CONTEXT_MENU_PLAY = 14;
private static final int CONTEXT_MENU_RESUME = 15;
private static final int CONTEXT_MENU_PAUSE = 16;
private static final int CONTEXT_MENU_STOP = 17;
private static final int CONTEXT_MENU_RESTART = 18;
private static final int CONTEXT_MENU_DELETE = 19;

// Permission request codes
private static final int REQUEST_SET_RINGTONE = 1;
/**
 * Each value is used three ways: as the requestPermissions code, as the id stored in
 * pendingPermissionRequest, and as a switch key in setItemSound and onRequestPermissionsResult.
 * They must stay distinct from one another.
 */
private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
private static final int REQUEST_SET_ALARM_SOUND = 3;

// Sound types passed to SetRingtoneService
private static final int RINGTONE_TYPE_RINGTONE = 1;
/**
 * Sent as the RINGTONE_TYPE extra; getSoundTypeName throws IllegalArgumentException for any value
 * other than these three.
 */
private static final int RINGTONE_TYPE_NOTIFICATION = 2;
private static final int RINGTONE_TYPE_ALARM = 4;

// Request codes
private static final int REQUEST_SETTINGS = 50;

/**
 * Written to audioService.playerType and to PLAYER_TYPE extras each time this activity hands its
 * playlist to the service.
 */
private static final int PLAYER_TYPE_STREAM = 3;

// 24 hours
private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

// savedInstanceState keys
private static final String EXTRA_TRACK_TITLE = "TrackInfoTitle";
private static final String EXTRA_TRACK_ALBUM = "TrackInfoAlbum";
private static final String EXTRA_TRACK_ARTIST = "TrackInfoArtist";
private static final String EXTRA_TRACK_YEAR = "TrackInfoYear";
private static final String EXTRA_TRACK_SHOUTCAST = "TrackInfoShoutcast";
private static final String EXTRA_TRACK_DESCRIPTION = "TrackInfoDescription";
private static final String EXTRA_SHOW_TRACK_INFO = "ShowingTrackInfo";
private static final String EXTRA_LAST_BAD = "LastBad7Html";
/**
 * The track whose details are still loading is stored under this key as a Parcelable, so onCreate
 * can mark the dialog as restoring and the progress dialog can restart the lookup after
 * recreation.
 */
private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
private static final String SCROLL_Y = "TrackInfoScrollY";
private static final String STATUS_TEXT = "StatusText";
/**
 * Stores refreshInProgress, which records a refresh animation requested while no refresh menu item
 * existed.
 */
private static final String START_STOP_PROGRESS = "StartProgressWhenActionReady";
private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

// Intent extras
private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
/**
 * When this extra is true, onCreate leaves autoPlayOnStart false, so a launch from the
 * notification does not restart playback.
 */
private static final String FROM_NOTIFICATION = "fromNotification";

// playlist saved status file
private static final String PLAYLIST_BASE_PATH = "Radio113824/radio_playlist_22";
/**
 * File name handed to the playlist manager for both LOAD and SAVE; PLAYLIST_BASE_PATH is used only
 * as the playlist name.
 */
private static final String PLAYLIST_FULL_PATH = "Radio113824_playlist.json";

// Set while the activity is being recreated for a configuration change.
private boolean retainingInstance;
private static boolean initialLaunch = true;

/**
 * Status color taken from onToolbarSwatchReady and painted behind the music controls.
 */
private int toolbarColor;
/**
 * Last text passed to setTrackTitle. It is saved and restored with the instance state and compared
 * with the no_track string to decide whether a stopped player clears the title.
 */
private String statusText;
/**
 * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it in place, so
 * callers here null-check it rather than relying on serviceBound.
 */
private AudioService audioService;
private AudioServiceReceiver audioReceiver;
private boolean cacheConnected;
/**
 * Uses fall back to starting AudioCacheService with DOWNLOAD or DELETE intents when this reference
 * is null.
 */
private AudioCacheService cacheService;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private LocalBroadcastManager broadcastManager;
/**
 * Cancelled and dropped in onStop.
 */
private CacheSyncTask syncTask;
/**
 * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read by
 * onSaveInstanceState for the scroll offset of the description.
 */
private View trackInfoView;
/**
 * Scroll offset of the track info dialog; showTrackInfo and the track-info callback reset it to 0
 * for a new track, and onPrepareDialog restores it after layout.
 */
int trackInfoScrollY;
/**
 * The dialog shows these text fields; the lookup callbacks write them before showDialog, and
 * onPrepareDialog hides each section whose field is null or empty.
 */
String trackTitle;
String trackAlbum;
String trackArtist;
String trackYear;
String trackShoutcast;
String trackDescription;
/**
 * Track whose details are being looked up. Non-null means the progress dialog should start or
 * resume a lookup; the callbacks and the cancel listener clear it.
 */
AudioItem pendingTrackItem;
/**
 * The running lookup task; cancelled by the progress dialog's cancel listener and by onDestroy.
 */
TrackInfoTask trackInfoTask;
/**
 * Stream URL whose last metadata request failed with code -3 or -1. onPrepareDialog checks it
 * through isDifferentFromLastBad and shows empty metadata directly instead of requesting that URL
 * again.
 */
volatile String lastBadHtml;
/**
 * True when the resource arrays describe a playlist the manager must expand. The playlist then
 * comes from the manager, is saved in onStop and is reloaded or re-expanded in onRestart.
 */
private boolean playlistExpandable;
/**
 * True only for a fresh launch that did not come from the notification. It is cleared once
 * playback has been considered, in onServiceConnected or refreshPlaylistView, whichever finds both
 * the service and the playlist present.
 */
private boolean autoPlayOnStart;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Null while the options menu has not been built, or when refreshNeeded was false and the refresh
 * item was removed.
 */
private MenuItem refreshMenuItem;
/**
 * Set by startRefreshAnimation only when no menu item exists yet; onCreateOptionsMenu sees it and
 * starts the animation once the item is available.
 */
private boolean refreshInProgress;
/**
 * Decides whether onCreateOptionsMenu keeps the refresh item.
 */
private boolean refreshNeeded;
/**
 * True while the track info dialog is meant to be on screen; the OK button and the cancel listener
 * clear it, and it is saved so the dialog content survives recreation.
 */
boolean showingTrackInfo;
/**
 * Static, so one checker is shared by every instance of this activity; isParentReachable queries
 * it.
 */
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
/**
 * May be replaced by the service's own playlist object in onServiceConnected when the two describe
 * the same list, or by the manager's result in PlaylistManagerReceiver.
 */
private Playlist playlist;

private MetadataLoader pendingDialogHandle;

private SeekBar seekBar;
private TextView currentTimeView;
/**
 * Nulling this makes syncPlayerState rewrite the title from the service, after which setTrackTitle
 * finds the view again.
 */
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;

/**
 * -1 means no sound request is waiting; pendingPermissionTrack holds the track position for the
 * same request.
 */
private int pendingPermissionRequest = -1;
private int pendingPermissionTrack = -1;
/**
 * Refreshed from PodcastPreferences in onStart.
 */
private PlayerType playerType = PlayerType.STREAM;
/**
 * A single Toast is reused, so a new message replaces the one on screen instead of queuing behind
 * it.
 */
private Toast toast = null;

/**
 * This initial value stays in effect only when applyColorTheme receives -1 and no toolbar theme
 * attribute resolves.
 */
private int primaryColor = -536870913;
private int secondaryColor = -536870913;

/**
 * bindPending stops onStart from binding a second time while a bind is outstanding; onStop resets
 * both flags only when a bind had completed.
 */
private boolean serviceBound = false;
private boolean bindPending = false;

/**
 * These flags gate both the context menu entries and their handling in onContextItemSelected.
 */
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean shareEnabled = true;
private boolean shareInActionBar = true;

/**
 * Current phase of the blinking time label; each blinkTimer tick shows or hides the label and then
 * flips it.
 */
private boolean labelVisible = false;
private final Handler handler = new Handler();

private int displayRotation = -1;
/**
 * Track index taken from the AUTO_PLAY_TRACK extra; -1 means none. It takes priority over
 * autoPlayOnStart and is consumed once.
 */
private int autoPlayTrack = -1;

private ServiceConnection playerConnection = new ServiceConnection() {
@Override
public final void onServiceConnected(ComponentName name, IBinder service) {
	// The binder exposes the service through serviceRef; the cast assumes AudioService returns a
	// ServiceBinder from onBind.
	ServiceBinder binder = (ServiceBinder)service;
	audioService = (AudioService)binder.serviceRef.get();
	serviceBound = true;

	// The UI is synced before the playlists are reconciled; syncPlayerState does nothing unless
	// the service already holds a playlist matching this one.
	syncPlayerState();
	// if we are already streaming, sync the UI based on the current state
	if ((audioService != null) && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		if (blinkTimer != null)
			blinkTimer.stop();
	}
	// If the service holds a non-empty playlist describing the same list, this activity adopts the
	// service's object so both share its current index and state. If the service has none, or an
	// empty one, it receives ours. A different non-empty playlist is left in the service
	// untouched.
	if (playlist != null && audioService != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null && servicePlaylist.size() != 0) {
			if (playlist.isSameAs(servicePlaylist)) {
				// the service keeps its own representation of the playlist
				playlist = servicePlaylist;
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
		}
		else {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_STREAM;
			audioService.setAutoPlay(false);
		}
		// Auto-play is allowed only when the service is stopped, or paused on another playlist, so
		// a session already running here is never interrupted. Example: service paused on this
		// playlist gives false, and the requested track is dropped without playing.
		boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
		// An explicit track from the intent wins over autoPlayOnStart, and both are cleared so
		// auto-play is attempted at most once per launch.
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
public final void onServiceDisconnected(ComponentName name) {
	// Only the flag changes; audioService keeps its reference until onDestroy.
	serviceBound = false;
}

};

private ServiceConnection cacheConnection = new ServiceConnection() {
@Override
public final void onServiceConnected(ComponentName name, IBinder binder) {
	ServiceBinder serviceBinder = (ServiceBinder)binder;
	// The reference is stored before the file calls so cacheService is usable by the time
	// selectFile and mergeAndDelete run, in that order.
	cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
	cacheConnected = true;
	cacheService.selectFile("audio_cache.dat");
	cacheService.mergeAndDelete("Radio113824_cache.dat");
}

@Override
public final void onServiceDisconnected(ComponentName name) {
	cacheConnected = false;
	// Disconnection leaves cacheService in place; only the flag and the dialog handle are reset.
	pendingDialogHandle = null;
}

};

// toggles the current time label on and off
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
@Override
public final void run() {
	if (currentTimeView != null) {
		// Shows the label when labelVisible is true and hides it otherwise, then inverts the flag
		// so consecutive ticks alternate.
		currentTimeView.setVisibility((labelVisible) ? View.VISIBLE : View.INVISIBLE);
		labelVisible = !labelVisible;
	}
}
});

/**
 * Reads the service position and updates the seek bar and time label. It reposts itself every 1000
 * ms only while the service reports playing, so the loop ends by itself after pause or stop. A
 * position of -1 shows "0:00".
 */
private Runnable progressUpdater = new Runnable() {
@Override
public final void run() {
	if (audioService != null) {
		if (seekBar != null) {
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			int pos = audioService.getPosition();
			if (pos != -1) {
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
				currentTimeView.postDelayed(progressUpdater, 1000L);
		}
	}
}
};

/**
 * Builds share text "title (artist, album, year)" with only the non-empty parts and their
 * separators; example: title "A", empty artist, album "B", year "1999" gives "A (B, 1999)". Remote
 * items get their URI appended, an untitled item uses its URI, and the result is always wrapped in
 * the listening_to string.
 */
private String describeItem(AudioItem item) {
	String desc = "";
	if (item != null) {
		String title = item.title;
		if (title != null && title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				StringBuilder builder = new StringBuilder(title);
				builder.append(" (");
				if (hasArtist) {
					builder.append(artist);
					if (hasAlbum) {
						builder.append(", ");
						builder.append(album);
					}
					if (hasYear) {
						builder.append(", ");
						builder.append(year);
					}
				} else if (hasAlbum) {
					builder.append(album);
					if (hasYear) {
						builder.append(", ");
						builder.append(year);
					}
				} else if (hasYear) {
					builder.append(year);
				}
				builder.append(")");
				title = builder.toString();
			}
			if (item.isRemote())
				desc = ((title.length() > 0) ? title + " " : title) + item.uri;
			else
				desc = title;
		} else {
			String url = item.uri;
			if (url != null && url.length() > 0)
				desc = item.uri;
		}
	}
	return getString(R.string.listening_to, desc);
}

/**
 * The request is recorded first so the rationale dialog and onRequestPermissionsResult know which
 * sound type and track to finish. Without storage permission it asks and returns early; with
 * permission it dispatches to setAsSound and clears the pending pair.
 */
private void setItemSound(final int id, final int track) {
	pendingPermissionRequest = id;
	pendingPermissionTrack = track;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK button: request the permission
						ActivityCompat.requestPermissions(Radio113824.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
						break;
					default:
					// Any other button is treated like Cancel and drops the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel button: do nothing
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			});
		}
		else {
			// no explanation necessary, we can request the permission
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
		}
		return;
	}
	switch (id) {
	case REQUEST_SET_RINGTONE:
		setAsSound(track, RINGTONE_TYPE_RINGTONE);
		break;
	case REQUEST_SET_NOTIFICATION_SOUND:
		setAsSound(track, RINGTONE_TYPE_NOTIFICATION);
		break;
	case REQUEST_SET_ALARM_SOUND:
		setAsSound(track, RINGTONE_TYPE_ALARM);
		break;
	default:
		break;
	}
	pendingPermissionRequest = -1;
	pendingPermissionTrack = -1;
}

/**
 * Asks the playlist manager to load the saved playlist file no older than maxAgeMillis. The answer
 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
 * playlist instead.
 */
private void loadPlaylistFile(final long maxAgeMillis) {
	Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.action.LOAD", null, Radio113824.this, Radio113824_PlaylistManager.class);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", PLAYLIST_FULL_PATH);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(intent);
}

/**
 * Lookup callbacks call this method. It clears the task and pending item at once, then posts the
 * dialog changes to the main-thread handler. Null or empty metadata leaves only the item title and
 * a blank stream section; otherwise the song title is appended after two line breaks and a status
 * block is built.
 */
private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
	trackInfoTask = null;
	pendingTrackItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// must remove *before* showing the new one
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcast;
				if (metadata == null || metadata == StreamMetadata.empty()) {
					trackTitle = item.title;
					shoutcast = "";
				} else {
					String newLine = System.getProperty("line.separator");
					trackTitle = (metadata.getSongTitle().length() > 0) ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
					StringBuilder metaText = new StringBuilder();
					// A non-zero status field selects the online text, zero the offline text.
					metaText.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
					metaText.append(newLine);
					metaText.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
					metaText.append(newLine);
					metaText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
					metaText.append(newLine);
					metaText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
					metaText.append(newLine);
					metaText.append(getString(R.string.metadata_bitrate, metadata.bitrate));
					shoutcast = metaText.toString();
				}
				trackShoutcast = shoutcast;
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isDifferentFromLastBad(item.uri);
			}
		});
	}
}

/**
 * The order is applied to both the activity's playlist and the service's playlist, which can be
 * the same object, and persisted under PLAYLIST_MODE. A null or empty message, as from the options
 * menu, shows no toast.
 */
private void setShuffleMode(final Playlist.PlaybackOrder order, final String message) {
	if (playlist != null)
		playlist.playbackOrder = order;
	Playlist servicePlaylist;
	if (audioService != null)
		servicePlaylist = audioService.getPlaylist();
	else
		servicePlaylist = null;
	if (servicePlaylist != null)
		servicePlaylist.playbackOrder = order;
	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", order.name());
			editor.commit();
		}
	}
	if (message != null && message.length() > 0)
		showToast(message);
}

/**
 * Applied to the service through setRepeatMode and to the local playlist, then persisted under
 * REPEAT_MODE.
 */
private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
	if (audioService != null)
		audioService.setRepeatMode(mode);
	if (playlist != null)
		playlist.repeatMode = mode;
	SharedPreferences preferences = getAudioPreferences();
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}
	if (message != null && message.length() > 0)
		showToast(message);
}

/**
 * Both buttons share one listener that tells them apart by the which argument; the cancel listener
 * covers back presses and outside taps, which reach neither button.
 */
private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clicker, final DialogInterface.OnCancelListener canceler) {
	new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clicker)
			.setNegativeButton(android.R.string.cancel, clicker)
			.setOnCancelListener(canceler)
			.create()
			.show();
}

/**
 * Pause is shown only when the service plays this activity's playlist, so playback of another
 * playlist leaves Play visible; exactly one of the two buttons is visible after the call when both
 * views exist.
 */
private void updatePlayPauseButtons(final boolean isPlaying) {
	boolean playing = (isPlaying && isPlayingThisPlaylist());

	if (playButton == null)
		playButton = (ImageButton)findViewById(BUTTON_PLAY);
	if (playButton != null)
		playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);

	if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(BUTTON_PAUSE);
	if (pauseButton != null)
		pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
}

/**
 * False for a null or empty path or when no cache service is connected; otherwise the cache
 * service maps the name to a file path and the file's existence decides.
 */
private boolean isCachedFileAvailable(final String path) {
	return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
}

/**
 * A null URL returns false, so onPrepareDialog skips the network request and shows empty metadata.
 */
private boolean isDifferentFromLastBad(final String html) {
	return (html != null && !html.equals(lastBadHtml));
}

/**
 * Opens the system write-settings screen for this package; on return onActivityResult checks
 * canWriteSettings again and, if allowed, resumes setItemSound with the parked request and track.
 */
private void requestWriteSettings(final int id, final int track) {
	pendingPermissionRequest = id;
	pendingPermissionTrack = track;
	showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
						startActivityForResult(intent, REQUEST_SETTINGS);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel button: do nothing
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
	);
}

// Hands the newly loaded playlist to the service, keeping the service's current track.
private void syncServicePlaylist(final Playlist newPlaylist) {
	// Nothing happens without a service or a new playlist. If the service plays an unrelated
	// playlist the method returns without handing anything over. Otherwise the service's current
	// track is located in the new list, by its current index when that still points at the playing
	// item, else by identity, then by URI. Example: a track at index 3 that moved to 5 is found at
	// 5 and becomes current.
	if (audioService != null && newPlaylist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The service's playback state is copied so the new list shows the same state as the
			// one it replaces.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = PLAYER_TYPE_STREAM;
	}
}

private void showToast(final String message) {
	if (message != null && message.length() > 0) {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
}

/**
 * -1 asks for the toolbar theme's text color; any other value is used directly. The resulting
 * primary color tints the play, pause and stop icons and the title and time texts.
 */
private void applyColorTheme(int backColor) {
	// Set the correct icon color for the new primary, using the theme onColor
	if (backColor == -1) {
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			backColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			primaryColor = backColor;
		}
	}
	else
		primaryColor = backColor;
	secondaryColor = primaryColor;

	int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (toolbarThemeId != 0)
		secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);

	//Play button image color
	ImageView playerImage = (ImageView)findViewById(BUTTON_PLAY);
	if (playerImage != null)
		playerImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

	//Pause button image color
	ImageView pauseImage = (ImageView)findViewById(BUTTON_PAUSE);
	if (pauseImage != null)
		pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

	//Track title text color
	TextView titleText = (TextView)findViewById(VIEW_TRACK_TITLE);
	if (titleText != null)
		titleText.setTextColor(primaryColor);

	TextView timeText = (TextView)findViewById(VIEW_TIME_CURRENT);
	if (timeText != null)
		timeText.setTextColor(primaryColor);

	//Stop button icon color
	ImageView stopImage = (ImageView)findViewById(BUTTON_STOP);
	if (stopImage != null)
		stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
}

/**
 * Checks run in order, each failure showing a toast and stopping: external storage mounted,
 * playlist present, valid index with an item, not a live stream, and a cellular radio when a
 * ringtone is requested. Only then does SetRingtoneService get the item, its folder and the type.
 */
private void setAsSound(final int index, final int type) {
	if (isExternalStorageMounted()) {
		if (playlist != null) {
			AudioItem item;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			else
				item = null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularRadio() && type == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		return;
	}
	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
}

/**
 * The view is looked up lazily because onStop can drop cached views and the controls come from an
 * inflated stub.
 */
private void setCurrentTimeText(final String text) {
	if (currentTimeView == null)
		currentTimeView = (TextView)findViewById(VIEW_TIME_CURRENT);
	if (currentTimeView != null)
		currentTimeView.setText(text);
}

/**
 * The current index is set first so the playlist handed to the service already points at the
 * chosen track. Nothing is sent unless the adapter has an item at that index and the service is
 * known. If the service is not bound the method binds and leaves syncing to onServiceConnected.
 */
private void playTrack(final int index) {
	if (playlist != null)
		playlist.setCurrentIndex(index);
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE_STREAM;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the cached view makes syncPlayerState rewrite the title with the new track's
		// text.
		trackTitleView = null;
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			return;
		}
		syncPlayerState();
	}
}

private void setTrackTitle(final String text) {
	// Recorded even when the view is missing, so the text is still saved with the instance state
	// and restored later.
	statusText = text;
	if (trackTitleView == null)
		trackTitleView = (TextView)findViewById(VIEW_TRACK_TITLE);
	if (trackTitleView != null)
		trackTitleView.setText(text);
}

private String getSoundTypeName(final int type) {
	switch (type) {
	case RINGTONE_TYPE_RINGTONE:
		return getString(R.string.ringtone);
	case RINGTONE_TYPE_NOTIFICATION:
		return getString(R.string.notification_sound);
	case RINGTONE_TYPE_ALARM:
		return getString(R.string.alarm_sound);
	default:
		throw new IllegalArgumentException("Invalid type: " + type);
	}
}

private static String getEventPrefix() {
	// Yields "radio_event".
	return "Radio".toLowerCase() + "_event";
}

/**
 * Registers an empty playlist carrying the name, order and id as the manager's current playlist,
 * then passes the resource array ids so the manager can fill it and save it after expanding. The
 * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, either of which stops the
 * refresh animation started here.
 */
private void expandPlaylist() {
	Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113824_PlaylistManager.class);
	Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(Radio113824.this);
	b.name = PLAYLIST_BASE_PATH;
	b.source = Playlist.PlaylistSource.AUTOMATIC;
	b.playbackOrder = getShuffleMode();
	b.repeatMode = Playlist.RepeatMode.OFF;
	b.id = getClass().getName();
	Radio113824_PlaylistManager.setCurrentPlaylist(b.build());
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113824_track_files);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113824_track_titles);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113824_track_descriptions);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113824_track_types);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", PLAYLIST_FULL_PATH);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshAnimation();
}

/**
 * The adapter is created once and later only receives the new playlist, then the saved scroll
 * position is restored. Auto-play follows the same rule as onServiceConnected, stopped or paused
 * on another list, but runs only when the service is already known; otherwise the connection
 * callback handles it.
 */
private void refreshPlaylistView() {
	if (recyclerView == null)
		return;
	if (recyclerView.getAdapter() == null) {
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113824));
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setPlaylist(playlist);
	}
	restoreListPosition();
	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so this reads stopped OR (paused AND a different
			// playlist).
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		} else {
			// Without a pending start request the flags are left as they are.
			if (!autoPlayOnStart)
				return;
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				playTrack(0);
		}
		autoPlayOnStart = false;
	}
}

private SharedPreferences getAudioPreferences() {
	// A named preferences file, separate from the activity's own getPreferences file that stores
	// the list position.
	return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", 0);
}

/**
 * Precedence: the local playlist's order, then the service's, then SEQUENTIAL when neither exists.
 */
private Playlist.PlaybackOrder getShuffleMode() {
	Playlist.PlaybackOrder order = null;
	if (order == null) {
		if (playlist != null)
			order = playlist.playbackOrder;
		else if (audioService != null)
			order = audioService.getPlaybackOrder();
		else
			order = Playlist.PlaybackOrder.SEQUENTIAL;
	}
	return order;
}

private void restoreListPosition() {
	SharedPreferences preferences = getPreferences(0);
	if (preferences != null) {
		// Defaults to the first row when no position was stored.
		int index = preferences.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(index);
	}
}

private void saveListPosition() {
	if (layoutManager != null) {
		// -1 means no row is fully visible, so position 0 is stored instead.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == -1)
			firstVisible = 0;
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					// Player state and current track are stored next to the scroll position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}

private boolean isPlayingThisPlaylist() {
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

private boolean canWriteSettings() {
	// Before API 23 there is no runtime write-settings check, so writing is treated as allowed.
	return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
}

private boolean hasCellularRadio() {
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	// A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as no
	// cellular radio.
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

private static boolean isExternalStorageMounted() {
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

private void startRefreshAnimation() {
	boolean pending;
	if (refreshMenuItem != null) {
		// Expanding the refresh action view starts the spinner; if the menu item does not exist
		// yet the request is remembered in refreshInProgress.
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		pending = false;
	} else {
		// start once the menu item exists
		pending = true;
	}
	refreshInProgress = pending;
}

private void stopRefreshAnimation() {
	if (refreshMenuItem != null)
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	refreshInProgress = false;
}

/**
 * Acts only when the service plays this playlist. An active service updates the title when its
 * view is not cached, shows the position and starts the once-per-second updater while playing; an
 * inactive one resets the time to "0:00". The play/pause buttons follow either way.
 */
private void syncPlayerState() {
	if (audioService != null && isPlayingThisPlaylist()) {
		if (audioService.isActive()) {
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int pos = audioService.getPosition();
			setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
			if (audioService.isPlaying() && currentTimeView != null)
				currentTimeView.postDelayed(progressUpdater, 1000L);
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
}

/**
 * The playlist must be registered as the manager's current playlist before the SAVE intent starts,
 * because the service saves whatever is registered.
 */
private void savePlaylistFile() {
	Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.action.SAVE", null, this, Radio113824_PlaylistManager.class);
	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", PLAYLIST_FULL_PATH);
	Radio113824_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

@Override
public final void onItemClick(final int track) {
	// Negative positions from the adapter are ignored.
	if (track < 0)
		return;
	playTrack(track);
	getEventPrefix();
	getActivityTitleForAnalytics();
}

@Override
public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
	// Each entry uses the action constant as group id and the position as item id. Track info
	// appears only when the item exists, and the ringtone entry additionally needs a cellular
	// radio.
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasCellularRadio())
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	}
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Radio113824_activity_title);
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
	String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
	return parentClassNamesArray;
}

@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected boolean isParentReachable() {
	return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	// Only the write-settings round trip is handled here. If permission is now granted and a
	// request was parked, setItemSound resumes it; otherwise the parked request is dropped.
	if (requestCode == REQUEST_SETTINGS) {
		if (canWriteSettings()) {
			if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
				setItemSound(pendingPermissionRequest, pendingPermissionTrack);
		}
		else {
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

@Override
public void onClick(final View view) {
	if (view != null) {
		int id = view.getId();
		// Play hands the playlist to the service and starts at the playlist's current index, or 0
		// without a playlist.
		if (id == BUTTON_PLAY) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio113824.this, audioService.getClass());
				intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == BUTTON_PAUSE) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio113824.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == BUTTON_STOP) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio113824.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == BUTTON_PREV) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the list redraws, with no playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio113824.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == BUTTON_NEXT) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio113824.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == INDICATOR_SHUFFLE) {
			// Toggles between the two orders and shows a toast naming the new mode.
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == INDICATOR_REPEAT) {
			// A null repeat mode counts as OFF. The cycle is OFF to ONE_TRACK to ALL_TRACKS to
			// OFF; example: ONE_TRACK becomes ALL_TRACKS.
			Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}
}

@Override
public boolean onContextItemSelected(final MenuItem item) {
	// The item id carries the track position; -1 marks an entry that belongs to no track, so it
	// goes to the base class.
	int position = item.getItemId();
	if (position == -1) // invalid position
		return super.onContextItemSelected(item);
	int key = item.getGroupId();

	switch (key) {
	case CONTEXT_MENU_TRACK_INFO:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				// The item is parked before showDialog because onPrepareDialog reads
				// pendingTrackItem to start the lookup.
				pendingTrackItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
		break;
	case CONTEXT_MENU_RINGTONE:
		if (!ringtoneEnabled)
			break;
		// On API 23 and later, missing write-settings permission routes through the settings
		// screen first; setItemSound then handles storage permission.
		if (canWriteSettings())
			setItemSound(REQUEST_SET_RINGTONE, position);
		else
			requestWriteSettings(REQUEST_SET_RINGTONE, position);
		break;
	case CONTEXT_MENU_NOTIFICATION:
		if (!notificationEnabled)
			break;
		if (canWriteSettings()) {
			setItemSound(REQUEST_SET_NOTIFICATION_SOUND, position);
		}
		else
			requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
		break;
	case CONTEXT_MENU_ALARM:
		if (!alarmEnabled)
			break;
		if (canWriteSettings())
			setItemSound(REQUEST_SET_ALARM_SOUND, position);
		else
			requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
		break;
	case CONTEXT_MENU_SHARE:
		if (!shareEnabled)
			break;
		Intent intent = null;
		if (playlist != null) {
			AudioItem item2 = playlist.getItem(position);
			if (item2 != null) {
				String share = describeItem(item2);
				// Falls back to the listening_to text built around the app name when the
				// description is empty.
				if (share.length() == 0)
					share = getString(R.string.listening_to, ColorHelper.getAppName(this, colorTheme));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		if (intent != null)
			startActivity(intent);
		break;
	case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
		if (playlist != null) {
			AudioItem item2 = playlist.getItem(position);
			if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
				// Separate request codes keep the load and play PendingIntents distinct from
				// earlier ones, so one download's intent does not overwrite another's.
				int requestCode = RequestCodes.next();
				Playlist playlist2 = playlist;
				String title = item2.title;
				Intent intent2 = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
				intent2.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
				intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
				if (playlist2 != null)
					intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist2.id);
				intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113824_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					intent2.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
				// The play intent carries a PendingIntent that reloads the saved playlist file,
				// plus the playlist id and manager prefix, so the service can find this playlist
				// when the download completes.
				Intent loadIntent = Radio113824_PlaylistManager.createLoadIntent(this, PLAYLIST_FULL_PATH);
				intent2.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				PendingIntent notificationIntent = PendingIntent.getService(this, requestCode, intent2, 0);

				// start download and play when complete
				if (notificationIntent != null) {
					// With a connected cache service the download is requested directly; otherwise
					// the same request goes to AudioCacheService as a DOWNLOAD intent carrying
					// AUTOPLAY and the play intent.
					if (cacheService != null)
						cacheService.downloadItem(item2.uri, false, true, notificationIntent);
					else {
						Intent intent1 = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent1.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item2.uri);
						intent1.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
						intent1.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", notificationIntent);
						startService(intent1);
					}
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
				else
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
		}
		break;
	case CONTEXT_MENU_DOWNLOAD:
		if (playlist != null) {
			AudioItem item2 = playlist.getItem(position);
			if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
				if (cacheService == null) {
					Intent intent1 = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent1.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item2.uri);
					intent1.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
					startService(intent1);
				}
				else
					cacheService.download(item2.uri);
			}
		}
		break;
	case CONTEXT_MENU_CANCEL_DOWNLOAD:
		if (playlist != null && cacheService != null) {
			AudioItem item2 = playlist.getItem(position);
			if (item2 != null)
				cacheService.cancelDownload(item2.uri);
		}
		break;
	case CONTEXT_MENU_PLAY:
	case CONTEXT_MENU_RESUME:
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
		break;
	case CONTEXT_MENU_PAUSE:
		if (audioService != null && playlist != null) {
			// Pause and stop apply only when the service plays this playlist and the position is
			// its current track.
			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);
				Intent intent1 = new Intent(audioService.getPauseAction(), null, Radio113824.this, audioService.getClass());
				startService(intent1);
			}
		}
		break;
	case CONTEXT_MENU_STOP:
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);
				Intent intent1 = new Intent(audioService.getStopAction(), null, Radio113824.this, audioService.getClass());
				startService(intent1);
			}
		}
		break;
	// For the current track the service seeks to 0; in both branches the cache entry size is reset
	// when a cache service exists, and the list redraws only when something changed.
	case CONTEXT_MENU_RESTART:
		boolean changed = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (cacheService != null)
					cacheService.setItemSize(playlist.getUri(position), 0);
				changed = true;
			}
			else if (cacheService != null) {
				cacheService.setItemSize(playlist.getUri(position), 0);
				changed = true;
			}
			if (changed) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		break;
	case CONTEXT_MENU_DELETE:
		if (playlist != null) {
			AudioItem item2 = playlist.getItem(position);
			if (item2 != null) {
				if (cacheService == null) {
					Intent intent1 = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent1.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item2.uri);
					startService(intent1);
				}
				else
					cacheService.deleteItem(item2.uri);
			}
		}
		break;
	default:
		return super.onContextItemSelected(item);
	}
	return true;
}

@Override
public void onCreate(final Bundle savedInstanceState) {
	// Setup order: inflate the controls stub, wire buttons, set up the list, restore dialog and
	// menu state, read intent extras, then choose where the playlist comes from before theming.
	super.onCreate(savedInstanceState);

	broadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Radio113824_activity_title);

	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	if (stub != null) {
		stub.setLayoutResource(R.layout.radio_controls);
		// NO_ID keeps the inflated layout's own id, so later findViewById calls for music_controls
		// and the buttons still resolve.
		stub.setInflatedId(View.NO_ID);
		View inflated = stub.inflate();
		if (inflated == null)
			stub.setVisibility(View.GONE);
	}

	// Set up button click listeners

	if (playButton == null)
		playButton = (ImageButton)findViewById(BUTTON_PLAY);
	if (playButton != null)
		playButton.setOnClickListener(this);

	if (pauseButton == null)
		pauseButton = (ImageButton)findViewById(BUTTON_PAUSE);
	if (pauseButton != null)
		pauseButton.setOnClickListener(this);

	if (stopButton == null)
		stopButton = (ImageButton)findViewById(BUTTON_STOP);
	if (stopButton != null)
		stopButton.setOnClickListener(this);

	recyclerView = (RecyclerView)findViewById(RECYCLER);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (colorTheme == -1)
		colorTheme = ColorHelper.getThemeIndex(this);

	boolean restoringTrackInfo;
	if (savedInstanceState != null) {
		restoringTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOW_TRACK_INFO);
		showingTrackInfo = restoringTrackInfo;

		lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD);

		pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
		// A lookup that was still running counts as restoring the dialog, which affects the
		// max-age choice below.
		if (pendingTrackItem != null)
			restoringTrackInfo = true;
		trackTitle = savedInstanceState.getString(EXTRA_TRACK_TITLE);
		trackAlbum = savedInstanceState.getString(EXTRA_TRACK_ALBUM);
		trackArtist = savedInstanceState.getString(EXTRA_TRACK_ARTIST);
		trackYear = savedInstanceState.getString(EXTRA_TRACK_YEAR);
		trackShoutcast = savedInstanceState.getString(EXTRA_TRACK_SHOUTCAST);
		trackDescription = savedInstanceState.getString(EXTRA_TRACK_DESCRIPTION);
		trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y, 0);

		statusText = savedInstanceState.getString(STATUS_TEXT);
		if (statusText != null)
			setTrackTitle(statusText);

		refreshInProgress = savedInstanceState.getBoolean(START_STOP_PROGRESS);
		refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
	} else {
		restoringTrackInfo = false;
	}
	Intent intent = getIntent();
	boolean notification;
	if (intent != null) {
		autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
		notification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
	} else {
		notification = false;
	}
	// Only a fresh launch that did not come from the notification auto-plays.
	autoPlayOnStart = (savedInstanceState == null) && !notification;
	// While the manager is loading or expanding, the playlist is left unset and the
	// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies it.
	if (!Radio113824_PlaylistManager.isLoadingOrExpanding(this)) {
		playlistExpandable = Playlist.isExpandable(Radio113824.this, R.array.Radio113824_track_types, R.array.Radio113824_track_files);
		if (playlistExpandable) {
			refreshNeeded = true; // make the refresh icon appear to offer to get the real playlist
			// A max age of 0 is passed when the track info dialog is showing or being restored;
			// otherwise a saved file up to 24 hours old is accepted.
			long maxAgeMillis = ((!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			loadPlaylistFile(maxAgeMillis);
		}
		else {
			// A non-expandable playlist is built directly from the four resource arrays and shown
			// at once.
			Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
			b.name = PLAYLIST_BASE_PATH;
			b = b.addTracks(this, R.array.Radio113824_track_files, R.array.Radio113824_track_titles, R.array.Radio113824_track_descriptions, R.array.Radio113824_track_types);
			b.source = Playlist.PlaylistSource.AUTOMATIC;
			b.playbackOrder = getShuffleMode();
			b.repeatMode = Playlist.RepeatMode.OFF;
			b.id = getClass().getName();
			playlist = b.build();
			refreshPlaylistView();
		}
	} // if loading, onReceive(PlaylistManagerReceiver.PLAYLIST_LOADED) will set up UI
	else {
		// On a fresh launch with the manager busy, the refresh item appears if the list is
		// expandable; after recreation the restored flags stand.
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(Radio113824.this, R.array.Radio113824_track_types, R.array.Radio113824_track_files);
			refreshNeeded = playlistExpandable;
		}
		if (Radio113824_PlaylistManager.isExpanding(this))
			startRefreshAnimation();
	}

	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	// The rotation at creation time is kept in displayRotation.
	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null)
		displayRotation = display.getRotation();

	// -1 makes applyColorTheme derive the colors from the toolbar theme.
	applyColorTheme(-1);
}

@Override
protected Dialog onCreateDialog(final int id) {
	switch (id) {
	// The view is kept in trackInfoView so onPrepareDialog can fill it on each showDialog. OK and
	// cancel both clear showingTrackInfo so the dialog is not shown again after recreation.
	case DIALOG_TRACK_INFO: {
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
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
		return alert;
	}
	case DIALOG_GETTING_TRACK_INFO: {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Cancelling stops the lookup and removes the dialog so the next showDialog builds
				// a fresh one; with no task running, the cancel only dismisses.
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					pendingTrackItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		});
		return progressDialog;
	}
	default:
		return super.onCreateDialog(id);
	}
}

@Override
public boolean onCreateOptionsMenu(final Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);
	// Share is pinned to the action bar with its own icon, or removed entirely.
	if (shareInActionBar) {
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

	// The refresh item is kept only when refreshNeeded; a pending animation request starts now
	// that the item exists.
	if (refreshNeeded) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		// start any refresh animation requested before the menu existed
		if (refreshInProgress) startRefreshAnimation();
	} else {
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
public void onDestroy() {
	// The lookup is cancelled so its callback cannot touch a destroyed activity; unbinding already
	// happened in onStop.
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	pendingTrackItem = null;
	audioService = null;
	super.onDestroy();
}

@Override
public boolean onOptionsItemSelected(final MenuItem item) {
	// true marks the item as handled here; the shuffle entries leave it false, so those also reach
	// the base class.
	boolean built = false;

	switch (item.getItemId()) {
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		built = true;
		break;
	case R.id.refresh:
		// The list position is saved before expanding because the new playlist's view restores it.
		saveListPosition();
		expandPlaylist();
		getEventPrefix();
		getActivityTitleForAnalytics();
		built = true;
		break;
	case R.id.repeat_mode_all:
		if (playlist == null) break;
		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		built = true;
		break;
	case R.id.repeat_mode_off:
		if (playlist == null) break;
		setRepeatMode(Playlist.RepeatMode.OFF, null);
		built = true;
		break;
	case R.id.repeat_mode_single:
		if (playlist == null) break;
		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		built = true;
		break;
	case R.id.share:
		String share = "";
		// An active service supplies its now-playing text, skipped when it equals the no_track
		// string, and a remote item's URI after a space. Otherwise the playlist's current item is
		// described, and an empty result falls back to the app name.
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				share = getString(R.string.listening_to, title);
			}
			AudioItem item2 = audioService.getCurrentItem();
			if (item2 != null && item2.isRemote()) {
				if (share.length() > 0)
					share += " ";
				share += item2.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			share = describeItem(playlist.getCurrentItem());
		}
		if (share.length() == 0)
			share = getString(R.string.listening_to, ColorHelper.getAppName(this, colorTheme));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, share);
		startActivity(intent);
		built = true;
		break;
	case R.id.shuffle_mode_off:
		setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
		break;
	case R.id.shuffle_mode_on:
		setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
		break;
	case R.id.stop:
		if (audioService != null) {
			Intent stopAction = new Intent(audioService.getStopAction(), null, Radio113824.this, audioService.getClass());
			startService(stopAction);
		}
		built = true;
		break;
	default:
		break;
	}
	return built || super.onOptionsItemSelected(item);
}

@Override
public void onPause() {
	super.onPause();

	// Saving the list position here means any exit from the foreground records it.
	saveListPosition();

	retainingInstance = false;
}

@Override
protected void onPrepareDialog(final int id, final Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	// onPrepareDialog runs on every showDialog. For track info each section is shown with its text
	// or hidden, heading and divider included, when the field is null or empty; nothing is filled
	// unless showingTrackInfo is set.
	if (id == DIALOG_TRACK_INFO) {
		if (!showingTrackInfo || trackInfoView == null)
			return;
		TextView view;
		view = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (view != null) {
			String text = "";
			// An empty title shows the track_has_no_title text instead of a blank line.
			if (trackTitle != null && trackTitle.length() > 0)
				text = trackTitle;
			else
				text = this.getString(R.string.track_has_no_title);
			view.setText(text);
		}

		View heading;
		View line;
		heading = trackInfoView.findViewById(R.id.artist_heading);
		line = trackInfoView.findViewById(R.id.artist_line);
		view = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if (trackArtist != null && trackArtist.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null) {
				view.setText(trackArtist);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		view = (TextView)trackInfoView.findViewById(R.id.album_text);
		if (trackAlbum != null && trackAlbum.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null) {
				view.setText(trackAlbum);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		view = (TextView)trackInfoView.findViewById(R.id.year_text);
		if (trackYear != null && trackYear.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null) {
				view.setText(trackYear);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackShoutcast != null && trackShoutcast.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null) {
				view.setText(trackShoutcast);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		view = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackDescription != null && trackDescription.length() > 0) {
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (view != null) {
				view.setText(trackDescription);
				view.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so it runs after the dialog lays out the new text; an
					// immediate scrollTo would act on the old content height.
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (view != null)
				view.setVisibility(View.GONE);
		}
	} else if (id == DIALOG_GETTING_TRACK_INFO) {
		// Captured in a final local so the callbacks keep the item even after pendingTrackItem is
		// cleared.
		final AudioItem trackItem = pendingTrackItem;
		if (trackItem == null) {
			// Without a pending item there is nothing to load; the removal is posted so it runs
			// after this prepare call returns.
			if (handler != null)
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
		} else if (trackItem.type.isLiveStream()) {
			String trackUrl = trackItem.uri;
			if (isDifferentFromLastBad(trackUrl)) {
				pendingTrackItem = trackItem;
				RemoteInfoTask.LoadCallback trackInfoListener = new RemoteInfoTask.LoadCallback() {
				    @Override
				    public void onLoaded(StreamMetadata metadata) {
				        showTrackInfo(trackItem, metadata);
				    }

				    @Override
				    public void onError(String url, int code) {
				        // A page without a status line (codes -3 and -1) keeps its address.
				        if (code == -3 || code == -1) {
				            lastBadHtml = url;
				        }
				        showTrackInfo(trackItem, StreamMetadata.empty());
				    }
				};
				RemoteInfoTask httpTask = new RemoteInfoTask(trackInfoListener);
				trackInfoTask = httpTask;
				httpTask.execute(new String[] {trackUrl});
			} else {
				showTrackInfo(trackItem, StreamMetadata.empty());
			}
		} else {
			pendingTrackItem = trackItem;
			TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
			    @Override
			    public void onTrackInfo(TrackInfo info) {
			        trackInfoTask = null;
			        pendingTrackItem = null;
			        removeDialog(DIALOG_GETTING_TRACK_INFO);
			        trackTitle = trackItem.title;
			        trackShoutcast = "";
			        trackDescription = trackItem.description;
			        // A null result leaves artist, album and year empty.
			        trackArtist = info != null ? info.artist : "";
			        trackAlbum = info != null ? info.album : "";
			        trackYear = info != null ? info.year : "";
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
			        showDialog(DIALOG_TRACK_INFO);
			    }
			};
			if (trackItem.isAsset()) {
				AssetInfoTask fileTask = new AssetInfoTask(trackInfoListener);
				trackInfoTask = fileTask;
				try {
					String url = trackItem.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Asset paths get the playlist folder as prefix when one is set; example:
					// folder "music" and URI "a.mp3" open "music/a.mp3".
					String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
					fileTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
			} else {
				FetchTrackInfoTask httpTask = new FetchTrackInfoTask(trackInfoListener);
				trackInfoTask = httpTask;
				httpTask.execute(new String[] {trackItem.uri});
			}
		}
	}
}

@Override
public boolean onPrepareOptionsMenu(final Menu menu) {
	return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	// A grant continues setAsSound for the parked track; the parked pair is cleared whether or not
	// permission was granted.
	switch (requestCode) {
	case REQUEST_SET_RINGTONE:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			setAsSound(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
		break;
	case REQUEST_SET_NOTIFICATION_SOUND:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			setAsSound(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
		break;
	case REQUEST_SET_ALARM_SOUND:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			setAsSound(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	pendingPermissionRequest = -1;
	pendingPermissionTrack = -1;
}

@Override
protected void onRestart() {
	super.onRestart();
	// refresh the playlist if necessary
	if (playlistExpandable) {
		AdManager.refresh();
		PlaylistStatus status = Radio113824_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
			return;
		}
		if (status == PlaylistStatus.SAVED)
			loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
	}
}

@Override
protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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
public void onSaveInstanceState(final Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
	// Stored only while a lookup is in flight; onCreate then treats the dialog as restoring.
	if (pendingTrackItem != null)
		savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
	savedInstanceState.putString(EXTRA_LAST_BAD, lastBadHtml);
	savedInstanceState.putBoolean(EXTRA_SHOW_TRACK_INFO, showingTrackInfo);
	// The scroll offset is read from the live view only while the dialog is showing; otherwise
	// nothing is stored and onCreate reads 0.
	if (showingTrackInfo && trackInfoView != null) {
		View view = trackInfoView.findViewById(R.id.scrollview);
		if (view != null) {
			trackInfoScrollY = view.getScrollY();
			savedInstanceState.putInt(SCROLL_Y, trackInfoScrollY);
		}
	}
	savedInstanceState.putString(EXTRA_TRACK_TITLE, trackTitle);
	savedInstanceState.putString(EXTRA_TRACK_ALBUM, trackAlbum);
	savedInstanceState.putString(EXTRA_TRACK_ARTIST, trackArtist);
	savedInstanceState.putString(EXTRA_TRACK_YEAR, trackYear);
	savedInstanceState.putString(EXTRA_TRACK_SHOUTCAST, trackShoutcast);
	savedInstanceState.putString(EXTRA_TRACK_DESCRIPTION, trackDescription);

	savedInstanceState.putBoolean(START_STOP_PROGRESS, refreshInProgress);
	savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
	savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

	savedInstanceState.putString(STATUS_TEXT, statusText);
}

@Override
public void onStart() {
	super.onStart();
	playerType = PodcastPreferences.getPlayerType(this);

	// Binding uses the START action so the service knows the player type; bindPending prevents a
	// second bind while one is outstanding.
	if (!serviceBound && !bindPending) {
		bindPending = true;
		Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
		bindService(intent, playerConnection, BIND_AUTO_CREATE);
	}
	// Each receiver is registered once per start; the null checks pair with onStop, which
	// unregisters and nulls them.
	if (audioReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioReceiver = new AudioServiceReceiver();
		if (audioReceiver != null)
			broadcastManager.registerReceiver(audioReceiver, intentFilter);
	}

	if (ringtoneReceiver == null) {
		IntentFilter filter3 = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
		filter3.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
		filter3.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new SetRingtoneReceiver();
		if (ringtoneReceiver != null)
			broadcastManager.registerReceiver(ringtoneReceiver, filter3);
	}

	if (playlistReceiver == null) {
		IntentFilter filter2 = new IntentFilter("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter2.addAction("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter2.addAction("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter2.addAction("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter2.addAction("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.ERROR");
		filter2.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null)
			broadcastManager.registerReceiver(playlistReceiver, filter2);
	}

	// Brings the controls up to date with a service that may already be bound.
	syncPlayerState();
}

@Override
public void onStop() {
	super.onStop();

	// An expandable playlist is saved unless the manager is already saving or expanding it.
	if (playlistExpandable && !Radio113824_PlaylistManager.isSavingOrExpanding(this))
		savePlaylistFile();

	if (syncTask != null) {
		syncTask.cancel(true);
		syncTask = null;
	}

	// Unbinding only when bound; a bind still pending keeps bindPending set.
	if (serviceBound) {
		unbindService(playerConnection);
		serviceBound = false;
		bindPending = false;
	}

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

	// Cached views are dropped so they are looked up again on the next start.
	trackTitleView = null;
	seekBar = null;
	stopRefreshAnimation();
}

@Override
protected void onToolbarSwatchReady(final int statusColor, final int backColor) {
	// -1 means no status color was extracted, so the controls keep their background; backColor
	// goes on to applyColorTheme, where -1 again means derive.
	if (statusColor != -1) {
		toolbarColor = statusColor;

		LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
		if (controls != null)
			controls.setBackgroundColor(toolbarColor);
	}
	applyColorTheme(backColor);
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
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}

/**
 * Turns manager broadcasts into playlist changes: LOADED and EXPANDED install the manager's
 * current playlist, NOT_LOADED triggers an expansion, and an ERROR carrying ERROR_EXPANDING stops
 * the refresh animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		boolean updateService = true;
		if ("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before the playlist is replaced: the service is updated only when it exists
			// and holds no playlist or the one this activity had before.
			if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				updateService = false;
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			// The order is read before the playlist field changes, so getShuffleMode returns the
			// old playlist's order and carries it over; repeat resets to OFF.
			Playlist.PlaybackOrder order = getShuffleMode();
			Playlist loaded = Radio113824_PlaylistManager.getCurrentPlaylist();
			if (loaded != null) {
				playlist = loaded;
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = order;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				// A freshly loaded list is saved straight back, so the file on disk matches what
				// the adapter shows.
				savePlaylistFile();
				if (updateService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
				}
				syncPlayerState();
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.stop();
				}
			}
			return;
		}
		if ("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			expandPlaylist();
			return;
		}
		if ("com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				updateService = false;
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.PlaybackOrder order = getShuffleMode();
			Playlist loaded = Radio113824_PlaylistManager.getCurrentPlaylist();
			if (loaded != null) {
				playlist = loaded;
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = order;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				if (updateService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
				}
			}
			stopRefreshAnimation();
			return;
		}
		if (!"com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
	}
}

public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another activity's playlist are ignored entirely.
		if (!isPlayingThisPlaylist())
			return;

		if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
			intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
			// Preparing and Playing show Pause and start blinking the time; Stopped shows Play,
			// resets progress and clears the title unless it is the no_track text; Paused shows
			// Play and stops the blinking. The list redraws after each state change.
			switch (AudioService.PlaybackState.valueOf(stateName)) {
			case Preparing:
				if (audioService != null)
					setTrackTitle(audioService.getNowPlayingText());
				updatePlayPauseButtons(true);
				if (blinkTimer != null && currentTimeView != null) {
					blinkTimer.start();
					currentTimeView.setVisibility(View.VISIBLE);
				}
				if (seekBar != null)
					seekBar.setProgress(0);
				setCurrentTimeText("0:00");
				break;
			case Stopped:
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(BUTTON_SEEK_BAR);
				if (seekBar != null)
					seekBar.setProgress(0);
				setCurrentTimeText("0:00");
				updatePlayPauseButtons(false);
				if (blinkTimer != null && currentTimeView != null) {
					blinkTimer.start();
					currentTimeView.setVisibility(View.VISIBLE);
				}
				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					setTrackTitle("");
				break;
			case Playing:
				syncPlayerState();
				updatePlayPauseButtons(true);
				if (blinkTimer != null && currentTimeView != null) {
					blinkTimer.start();
					currentTimeView.setVisibility(View.VISIBLE);
				}
				break;
			case Paused:
				updatePlayPauseButtons(false);
				if (blinkTimer != null)
					blinkTimer.stop();
				break;
			default:
				break;
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
			if (seekBar != null) {
				int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else {
				int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
		}
		else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String text = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
			// An empty text becomes the no_track string; a real title arriving while the service
			// is stopped is blanked, unless the current title already is the no_track text.
			if (text == null || text.length() == 0) {
				text = getString(R.string.no_track);
			}
			else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
				text = "";
			}
			setTrackTitle(text);
		}
		else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
		}
		else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
			// Service errors replace the title line; a missing message leaves it unchanged.
			String text = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
			if (text != null)
				setTrackTitle(text);
		}
	}
}

/**
 * Background pass that reconciles cache entries with the playlist through the radio field. Pinned
 * entries lose the pin when storage or the file is gone; DOWNLOADED entries are pinned or reset to
 * NONE; QUEUED items download when allowed. The service's current track is marked STREAMING,
 * PLAYING or PAUSED, and other playing entries become STOPPED. The result tells onPostExecute
 * whether anything changed.
 */
final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
Radio113824 radio;

@Override
protected Boolean doInBackground(final Void... params) {
	boolean flagsUpdated = false;
	Playlist playlist = radio.playlist;
	if (playlist != null && radio.cacheService != null) {
		boolean storageAvailable = isExternalStorageMounted();
		boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

		if (radio.audioService != null) {
			boolean isService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
			// When the service holds another playlist, items are compared against
			// AudioItem.empty(), and the isService checks below keep the service-state branches
			// off.
			AudioItem currentItem = isService ? radio.audioService.getCurrentItem() : AudioItem.empty();

			// Sync with active playlist
			for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); ++i) {
				AudioItem item = radio.playlist.getItem(i);
				if (item != null) {
					String url = item.uri;
					boolean isCurrent = item.matches(currentItem);
					if (radio.cacheService.hasItem(url)) {
						CacheItem cacheItem = radio.cacheService.getItem(url);
						// A pinned entry stays pinned only with storage mounted and its file present.
						if (cacheItem.pinned) {
							if (!(storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))) {
								radio.cacheService.setItemFlag(url, false);
								flagsUpdated = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))
								radio.cacheService.setItemFlag(url, true);
							else
								radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							flagsUpdated = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream())
								radio.cacheService.download(item.uri);
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isService || !isCurrent)) {
							radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
							flagsUpdated = true;
						}
					}
					if (isService && isCurrent) {
						if (radio.audioService.isPlaying())
							radio.cacheService.setItemStatus(url, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						else if (radio.audioService.isPaused())
							radio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
						else
							continue;
						flagsUpdated = true;
					}
				}
			}
		}
		else {
			// Without a service only the pinned and DOWNLOADED checks run.
			for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); ++i) {
				AudioItem item = radio.playlist.getItem(i);
				if (item == null)
					continue;
				String url = item.uri;
				if (radio.cacheService.hasItem(url)) {
					CacheItem cacheItem = radio.cacheService.getItem(url);
					if (cacheItem.pinned) {
						if (!(storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))) {
							radio.cacheService.setItemFlag(url, false);
							flagsUpdated = true;
						}
					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))
							radio.cacheService.setItemFlag(url, true);
						else
							radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
						flagsUpdated = true;
					}
				}
			}
		}
	} else if (radio.playlist != null) {
		AudioCacheService cacheService = radio.cacheService;
	}

	return flagsUpdated;
}

@Override
protected void onPostExecute(final Boolean flagsUpdated) {
	// The list redraws only for a completed pass that changed something.
	if (!isCancelled() && flagsUpdated && radio.recyclerView != null) {
		RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}

@Override
protected void onCancelled() {
}

}
}
