/*
 * Runs a radio playlist screen on top of a bound audio service. Row taps and the play, pause and
 * stop buttons send intents to the service, and its local broadcasts drive the title, time and
 * button state. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded by a separate playlist manager service that reports back by broadcast.
 * onStart binds and registers the receivers, and onStop undoes both. Track info goes through a
 * progress dialog whose preparation starts a background task. Setting a ringtone, notification or
 * alarm sound passes through settings and storage permission steps tracked in shared pending
 * fields.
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

/**
 * The activity is also the click listener for the control buttons and both the item-click and the
 * context-menu listener for the playlist adapter. refreshPlaylistView passes `this` for all three
 * roles.
 */
public class Radio113827 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
static private boolean isFirstLaunch = true;
/**
 * One checker shared by every instance in the process; isParentReachable asks it whether the
 * parent screen can be reached for the "material" key.
 */
static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

/**
 * Set in onServiceConnected from the binder and cleared in onDestroy. It stays null until the
 * asynchronous connection arrives, so callers check it before use.
 */
private AudioService audioService;
/**
 * True from onServiceConnected until onStop unbinds or the service disconnects.
 */
private boolean serviceBound = false;
/**
 * True while a bindService call is outstanding, so onStart does not bind a second time before the
 * connection arrives; onStop resets it.
 */
private boolean serviceBinding = false;

private AudioCacheService audioCacheService;
private boolean cacheServiceBound;

private final Handler handler = new Handler();
private int lastRotation = -1;
/**
 * -1 means not yet read; onCreate fills it from the theme, and it is later passed to
 * ColorHelper.getAppName for the fallback share text.
 */
int defaultAccentColor = -1;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
private TextView trackTitleView;
private SeekBar seekBar;
private TextView currentTimeView;
/**
 * Flipped on every blinker tick; the current value decides the visibility set by that tick, so the
 * time view alternates between shown and hidden.
 */
private boolean titleVisible = false;

private LocalBroadcastManager broadcastManager;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
private AudioServiceReceiver audioServiceReceiver;

/**
 * True after onRetainCustomNonConfigurationInstance until the next onPause.
 */
private boolean configRetained;

/**
 * Sound type (a PENDING_* value) waiting for a settings or permission result; PENDING_NOTHING
 * means nothing is pending.
 */
private int pendingRequestType = -1;
/**
 * Playlist position the pending sound applies to; -1 means none. Both pending fields are set
 * before any dialog or request and cleared once the request resolves, is refused or is cancelled.
 */
private int pendingItemIndex = -1;
private MenuItem refreshMenuItem;
/**
 * Records that the refresh animation was requested before the refresh menu item existed;
 * onCreateOptionsMenu starts it then. Saved in the instance state so the request survives
 * rotation.
 */
private boolean startProgressWhenReady;
/**
 * Keeps the refresh action in the options menu; onCreate sets it only for expandable playlists.
 */
private boolean needRefreshAction;

/**
 * These flags gate the sound entries both when the context menu is built and again when an entry
 * is chosen.
 */
private boolean canSetRingtone = false;
private boolean canSetNotificationSound = false;
private boolean canSetAlarmSound = false;
private boolean canShare = true;
private boolean showShareAction = true;

/**
 * True while the track info dialog is up; its OK button or a cancel clears it. Saved and restored
 * so onPrepareDialog can refill the dialog after recreation.
 */
boolean showingTrackInfo;
private View trackInfoView;
/**
 * Texts shown by the info dialog, filled by the track-info callback or by showTrackInfo before
 * showDialog. A null or empty value hides that section.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
/**
 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout in
 * onPrepareDialog; reset to 0 for each new track.
 */
int trackInfoScrollY;
String trackInfoDescription;
/**
 * Track whose info is being fetched. The context menu sets it before showing the progress dialog,
 * whose preparation reads it. A restored value lets a progress dialog rebuilt after recreation
 * start the fetch again.
 */
AudioItem trackInfoItem;
/**
 * Running fetch, kept so cancelling the progress dialog or destroying the activity can cancel it.
 */
TrackInfoTask trackInfoTask;
/**
 * Address of the last stream page whose fetch failed with code -3 or -1; isNewHtml skips a remote
 * fetch for that address. It is written by the remote task's error callback and saved in the
 * instance state.
 */
volatile String lastBadHtml;

/**
 * Armed only on a fresh start not opened from the notification; the first track is then played
 * once both the service and the playlist are ready.
 */
private boolean autoPlayPending;
/**
 * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none. It takes
 * priority over autoPlayPending and is set back to -1 once handled.
 */
private int autoPlayTrackIndex = -1;

/**
 * Whether the playlist is loaded and expanded by the playlist manager rather than built directly
 * from resources; decided in onCreate and saved in the instance state.
 */
private boolean playlistExpandable;

/**
 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
 */
final static private int DIALOG_TRACK_INFO = 2;
final static private int DIALOG_FETCHING_TRACK_INFO = 3;

/**
 * These values serve as permission request codes and also as context-menu group ids for the
 * matching sound entries, so onRequestPermissionsResult and onContextItemSelected switch on the
 * same constants.
 */
final static private int PENDING_NOTHING = -1;
final static private int PENDING_RINGTONE = 1;
final static private int PENDING_NOTIFICATION = 2;
final static private int PENDING_ALARM = 3;

private Radio113827.CacheSyncTask cacheTask;
private Playlist playlist;
private MetadataLoader metadataLoader;
/**
 * Overwritten in onStart from PodcastPreferences.
 */
private PlayerType playerType = PlayerType.STREAM;
/**
 * A single Toast reused by showToast, so a new message replaces the one showing instead of
 * queueing behind it.
 */
private Toast toast = null;
private int toolbarColor;
/**
 * Icon and accent tints for the control bar; applyToolbarColor recomputes both.
 */
private int toolbarIconColor = 0xdfffffff;
private int toolbarAccentColor = 0xdfffffff;

/**
 * Last text put in the title view. It is saved in the instance state and compared with the
 * no_track text to decide whether a stop or a new now-playing text blanks the title.
 */
private String statusText;

// Blinks the current time while playback is paused
private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
{
	@Override
	public void run()
	{
		// setCurrentTime finds the time view lazily, so ticks that come before it is found do
		// nothing.
		if (currentTimeView != null)
		{
			if (titleVisible)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			titleVisible = !titleVisible;
		}
	}
});

@Override
public String[] getParentClassNamesArray()
{
	// Parent screen class names come from a string array resource.
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isParentReachable()
{
	return parentChecker.isReachable(this, "material");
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
protected boolean getHandleCustomWindowColor()
{
	return false;
}

@Override
public void onBackPressed()
{
	super.onBackPressed();
}

/**
 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
 */
@Override
public final void onItemClick(int position)
{
	if (position < 0) return;
	playTrackAt(position);
	
	getEventName();
	getActivityTitleForAnalytics();
}

/**
 * Makes index the local current track, hands the playlist to the service and starts playback with
 * a play intent carrying the index. If the adapter has no item there or the service is not
 * connected, nothing is started, though the local index has already moved. Clearing the title view
 * reference makes updatePlaybackUi, called here or after binding, rewrite the title from the
 * service.
 */
private void playTrackAt(int index)
{
	if (playlist != null)
	{
		playlist.setCurrentIndex(index);
	}
	
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
	if (audioItem != null && audioService != null)
	{
		audioService.setPlaylist(playlist);
		// This class sets the player type to 3 in every place it configures the service, in play
		// intents as well as on the field.
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
		startService(playIntent);
		
		trackTitleView = null;
		// When not bound yet, binding with the same intent leads to onServiceConnected, which
		// calls updatePlaybackUi itself.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(playIntent, 
				audioServiceConnection, 
				Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}
}

/**
 * Formats a track for sharing: the title, then album, artist and year in parentheses, then the
 * address for remote tracks, all wrapped in the listening_to string. For example, title "Song",
 * artist "Band" and year "1970" give "Song (Band, 1970)"; adding album "LP" gives "Song (LP, Band,
 * 1970)"; a year alone gives "Song (1970)". With an empty title only the address is used, and with
 * no item or address the resource gets an empty argument.
 */
private String buildListeningText(AudioItem item)
{
	String s = "";
	if (item != null)
	{
		String listeningTo = item.title;
		if (listeningTo != null && listeningTo.length() > 0)
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasAlbum|| hasArtist || hasYear)
			{
				listeningTo += " (";
				if (hasAlbum)
				{
					listeningTo += album;
					if (hasArtist)
					{
						listeningTo += ", " + artist;
					}
					if (hasYear)
					{
						listeningTo += ", " + year;
					}
				}
				else
				{
					if (!hasArtist)
					{
						if (hasYear)
						{
							listeningTo += year;
						}
					}
					else
					{
						listeningTo += artist;
						if (hasYear)
						{
							listeningTo += ", " + year;
						}
					}
				}

				listeningTo += ")";
			}

			// Remote tracks get their address after a space; listeningTo is never empty here
			// because the title was non-empty.
			if (item.isRemote())
			{
				if (listeningTo.length() > 0)
				{
					listeningTo += " ";
				}
				listeningTo += item.uri;
			}
			
			s = listeningTo;
		}
		else
		{
			if (item.uri != null && item.uri.length() > 0)
			{
				s = item.uri;
			}
		}
	}

	return getString(R.string.listening_to, s);
}

/**
 * Every key written here must match the one read in onCreate. The info dialog and any fetch in
 * progress are rebuilt from these values after rotation.
 */
@Override
public void onSaveInstanceState(Bundle savedInstanceState)
{
	super.onSaveInstanceState(savedInstanceState);
	
	if (trackInfoItem != null)
	{
		savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
	}
	savedInstanceState.putString("LastBad7Html", lastBadHtml);
	
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is refreshed only while the dialog is showing; otherwise the field keeps
	// its earlier value.
	if (showingTrackInfo && trackInfoView != null)
	{
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
		{
			trackInfoScrollY = scrollView.getScrollY();
			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	
	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
}

/**
 * Inflates the control bar into its stub, wires the buttons and the list, restores saved state and
 * reads the auto-play extras. It then builds a local playlist from resource arrays or asks the
 * playlist manager for the saved expandable one. The manager's answer comes later through
 * PlaylistManagerReceiver, which is only registered in onStart.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	
	broadcastManager = LocalBroadcastManager.getInstance(this);
	
	setToolbarTitle(R.string.Radio113827_activity_title);

	ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	if (controlsStub != null)
	{
		controlsStub.setLayoutResource(R.layout.radio_controls);
		// -1 equals View.NO_ID, so the inflated layout keeps its own root id instead of taking the
		// stub's.
		controlsStub.setInflatedId(-1);
		View inflatedStud = controlsStub.inflate();
		if (inflatedStud == null)
		{
			controlsStub.setVisibility(View.GONE);
		}
	}
	
	if (playButton == null)
	{
		playButton = (ImageButton) findViewById(R.id.play);
	}
	if (playButton != null)
	{
		playButton.setOnClickListener(this);
	}
	
	if (pauseButton == null)
	{
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (pauseButton != null)
	{
		pauseButton.setOnClickListener(this);
	}
	
	if (stopButton == null)
	{
		stopButton = (ImageButton) findViewById(R.id.stop);
	}
	if (stopButton != null)
	{
		stopButton.setOnClickListener(this);
	}
	
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// Declares that adapter changes never change the RecyclerView's own size, which spares it some
	// relayouts.
	recyclerView.setHasFixedSize(true);

	// use a linear layout manager
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	
 	// Read only while still -1, so a value already held is not fetched again.
 	if (defaultAccentColor == -1)
 	{
 		defaultAccentColor = ColorHelper.getThemeIndex(this);
 	}

	boolean isFirstLaunch = false;
	
	if (savedInstanceState != null)
	{
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		// A restored info dialog, or a restored fetch in progress (trackInfoItem non-null), sets
		// the local flag, which selects a maximum playlist age of 0 below.
		isFirstLaunch = showingTrackInfo;
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		if (trackInfoItem != null)
		{
			isFirstLaunch = true;
		}
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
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

	Intent startingIntent = getIntent();
	boolean fromNotification = false;
	if (startingIntent != null)
	{
		// The auto-play index is read only on a fresh start, so a rotation does not play the track
		// again.
		if (savedInstanceState == null) autoPlayTrackIndex =
			startingIntent.getIntExtra("AutoPlayTrack", -1);

		fromNotification =
			startingIntent.getBooleanExtra("fromNotification", false);
	}

	// Opening from the notification leaves current playback alone, and a recreated activity does
	// not auto-play again.
	autoPlayPending = (savedInstanceState == null) && !fromNotification;
	
	// While the manager is still loading or expanding, no new request is sent; the screen waits
	// for its broadcast and only recomputes the expandable flag on a fresh start.
	if (Radio113827_PlaylistManager.isLoadingOrExpanding(this))
	{
		if (savedInstanceState == null)
		{
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Radio113827_track_types,
					R.array.Radio113827_track_files
					);

			needRefreshAction = playlistExpandable;
		}

		// Only expansion shows the refresh animation; plain loading does not.
		if (Radio113827_PlaylistManager.isExpanding(this))
		{
			startRefreshAnimation();
		}
	}
	else
	{
		// Try to load the playlist
		playlistExpandable =
			Playlist.isExpandable(
				this,
				R.array.Radio113827_track_types,
				R.array.Radio113827_track_files
				);

		if (playlistExpandable)
		{
			needRefreshAction = true;

			// Expandable: load the saved playlist, at most a day old unless track info is pending
			long maxAge = ((showingTrackInfo || isFirstLaunch) ? 0L : 86400000L);
			// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
			loadPlaylist(maxAge);
		}
		else
		{
			// Local playlist
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			// Non-expandable lists are built synchronously from four parallel resource arrays, so
			// refreshPlaylistView can show them at once. The name and the class-name id match the
			// template that expandPlaylist builds.
			builder.name = "Radio113827/radio_playlist_13";
			Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
					R.array.Radio113827_track_files,
					R.array.Radio113827_track_titles,
					R.array.Radio113827_track_descriptions,
					R.array.Radio113827_track_types);
			tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
			// In onCreate neither the playlist nor the service exists yet, so this yields
			// SEQUENTIAL.
			tracksBuilder.playbackOrder = getPlaybackOrder();
			tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
			tracksBuilder.id = this.getClass().getName();
			playlist = tracksBuilder.build();

			refreshPlaylistView();
		}
	}
	
	// The hardware volume keys adjust the music stream while this screen is in front.
	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
	
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null)
	{
		// The rotation is recorded once at the end of onCreate.
		lastRotation = display.getRotation();
	}
	
	// Opaque white is the value that makes applyToolbarColor take the icon color from the toolbar
	// theme.
	applyToolbarColor(0xffffffff);
}

/**
 * Chooses the tint for the control icons, the title and the time text, then applies it. Passing
 * 0xffffffff means use the toolbar theme's text color; if there is no such theme, the previous
 * toolbarIconColor stays. Any other value is used directly. The accent is the theme's accent
 * color, or the icon color when there is no theme.
 */
private void applyToolbarColor(int fallbackColor)
{
	if (fallbackColor == 0xffffffff)
	{
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			fallbackColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			toolbarIconColor = fallbackColor;
		}
	}
	else
	{
		toolbarIconColor = fallbackColor;
	}
	
	toolbarAccentColor = toolbarIconColor;
	int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	if (themeResId != 0)
	{
		toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
	}
	
	// Views are looked up afresh by id rather than through the cached fields, which may still be
	// null when this runs.
	ImageView playImageView = (ImageView) findViewById(R.id.play);
	if (playImageView != null)
	{
		playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
	if (pauseImageView != null)
	{
		pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}
	
	TextView trackTitleView = (TextView) findViewById(R.id.track_title);
	if (trackTitleView != null)
	{
		trackTitleView.setTextColor(toolbarIconColor);
	}

	TextView currentTimeView = (TextView) findViewById(R.id.time_current);
	if (currentTimeView != null)
	{
		currentTimeView.setTextColor(toolbarIconColor);
	}

	ImageView stopImageView = (ImageView) findViewById(R.id.stop);
	if (stopImageView != null)
	{
		stopImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}
}


@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onPause()
{
	// The scroll row and playback state are written on every pause.
	super.onPause();
	
	saveListPosition();
	configRetained = false;
}

/**
 * Stores the first fully visible row, or 0 when no row is fully visible, along with the playlist's
 * player state name and current index, in this activity's private preferences. commit writes
 * synchronously, so the values are stored before the method returns.
 */
private void saveListPosition()
{
	if (layoutManager != null)
	{
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION)
		{
			position = 0;
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
}
/**
 * Scrolls the list back to the row saved by saveListPosition, or to row 0 when nothing was saved.
 */
private void restoreListPosition()
{
	int position = 0;
	
	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	if (prefs != null)
	{
		position = prefs.getInt("listIndex", 0);
		if (layoutManager != null)
		{
			layoutManager.scrollToPosition(position);
		}
	}
}

/**
 * Shows share as an always-visible icon or removes it, and keeps the refresh item only when
 * needRefreshAction is set. Holding refreshMenuItem lets startRefreshAnimation expand it later; a
 * start requested before the menu existed is replayed here from startProgressWhenReady.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.radio_list_options_menu, menu);
	if (showShareAction)
	{
		MenuItem share = menu.findItem(R.id.share);
		if (share != null)
		{
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	}
	else
	{
		menu.removeItem(R.id.share);
	}
	
	if (needRefreshAction)
	{
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (startProgressWhenReady) 
		{
			startRefreshAnimation();
		}
	}
	else
	{
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	
	return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	boolean prepared = super.onPrepareOptionsMenu(menu);
	return prepared;
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	// handled starts true. Cases that leave it true consume the item, and the others fall through
	// to the base class.
	boolean handled = true;
	
	switch (item.getItemId())
	{
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			
			break;
		}
		// The shuffle entries apply the order and still pass the item on to the base class.
		case R.id.shuffle_mode_on:
		{
			setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		// Uses the service's now-playing text while the service is active, skipping the
		// placeholder no_track text, and appends the address of a remote current track. Otherwise
		// it formats the local current track. If both give nothing, the text names the app
		// instead.
		case R.id.share:
		{
			String link = "";
			
			if (audioService != null && audioService.isActive())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					link = getString(R.string.listening_to, title);
				}

				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote())
				{
					if (link.length() > 0)
					{
						link += " ";
					}
					link += currentTrack.uri;
				}
			}
			else
			{
				if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track.
					if (trackIndex != -1)
					{
						link = buildListeningText(playlist.getCurrentItem());
					}
				}
			}
			
			if (link.length() == 0)
			{
				link = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultAccentColor));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, link);
			startActivity(sendIntent);
			break;
		}
		// Refresh the list
		case R.id.refresh:
		{
			// Saving the scroll row first lets refreshPlaylistView restore it once the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				startService(new Intent(
					audioService.getStopAction(), null, Radio113827.this, audioService.getClass()));
			}

			// Returns directly, even without a service, so the stop item never reaches the base
			// class.
			return true;
		}
		default:
		{
			handled = false;
			break;
		}
	}
	
	return (handled || super.onOptionsItemSelected(item));
}

/**
 * The request codes are the PENDING_* values passed by setRingtoneWithPermission. A grant maps
 * each one to its RingtoneManager type and sets the sound for pendingItemIndex; a denial or an
 * empty result does nothing. The pending state is cleared afterwards for every code, including
 * codes passed on to the base class.
 */
@Override
public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
{
	switch (requestCode)
	{
		case PENDING_RINGTONE:
		{
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case PENDING_NOTIFICATION:
		{
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case PENDING_ALARM:
		{
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	pendingRequestType = PENDING_NOTHING;
	pendingItemIndex = -1;
}

/**
 * Request code 50 is the one requestWriteSettingsThenSet uses to open the system write-settings
 * screen. On return, the pending sound moves on to the storage permission step if writing is now
 * allowed; otherwise it is dropped.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	switch (requestCode)
	{
		// Returning from the "modify system settings" screen
		case 50:
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != PENDING_NOTHING && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestType = PENDING_NOTHING;
				pendingItemIndex = -1;
			}
			
			break;
		}
	}

	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Second step of setting a sound. It records the request, then sets the sound at once if external
 * storage write permission is held; otherwise it asks for the permission, first through a
 * rationale dialog when Android asks for one. The answer arrives in onRequestPermissionsResult
 * with requestCode as its code, so requestCode must be a PENDING_* value.
 */
private void setRingtoneWithPermission(int requestCode, int selectedIndex)
{
	this.pendingRequestType = requestCode;
	this.pendingItemIndex = selectedIndex;

	if (ContextCompat.checkSelfPermission(
		this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			DialogInterface.OnClickListener permissionRequester = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Uses the pending field, which holds the requestCode recorded above
							// unless a newer request replaced it while the dialog was open.
							ActivityCompat.requestPermissions(Radio113827.this,
								new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
								pendingRequestType);

							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestType = PENDING_NOTHING;
							pendingItemIndex = -1;
							break;
						}
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = PENDING_NOTHING;
					pendingItemIndex = -1;
				}
			};

			showPermissionDialog(
				getString(R.string.file_save_permission_request),
				permissionRequester,
				cancelListener
				);
		}
		else
		{
			// Permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			},
			requestCode
			);
		}
	}
	else
	{
		switch (requestCode)
		{
			case PENDING_RINGTONE:
			{
				setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PENDING_NOTIFICATION:
			{
				setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PENDING_ALARM:
			{
				setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Cleared here because the sound was set right away and no result callback will follow.
		pendingRequestType = PENDING_NOTHING;
		pendingItemIndex = -1;
	}
}

/**
 * Final step of setting a sound. It checks that external storage is mounted, that a playlist and a
 * valid track exist and that the track is not a live stream, then starts SetRingtoneService with
 * the track, the playlist folder and the RingtoneManager type. A ringtone also needs telephony,
 * while notification and alarm sounds do not. Each failed check shows a long toast instead.
 */
private void setAsSound(int selectedTrack, int type)
{
	if (isExternalStorageMounted())
	{
		if (playlist != null)
		{
			AudioItem selectedTrackObject =
				(playlist.isValidIndex(selectedTrack)
					? playlist.getItem(selectedTrack)
					: null);

			if (selectedTrackObject != null)
			{
				if (selectedTrackObject.type.isLiveStream())
				{
					Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				}
				else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
				{
					Intent soundIntent = new Intent(this, SetRingtoneService.class);
					soundIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", selectedTrackObject);
					soundIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					soundIntent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);
					startService(soundIntent);
				}
				else
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}
	else
	{
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
			Toast.LENGTH_LONG).show();
	}
}

/**
 * Maps a RingtoneManager type to its label for toasts. Any other type throws
 * IllegalArgumentException, so callers may pass only the three types used in this class.
 */
private String getSoundTypeLabel(int ringtoneType)
{
	int labelId = 0;
	switch (ringtoneType)
	{
		case RingtoneManager.TYPE_RINGTONE:
		{
			labelId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION:
		{
			labelId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM:
		{
			labelId = R.string.alarm_sound;
			break;
		}
		default:
		{
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	return getString(labelId);
}

/**
 * Builds the long-press menu for one row. Each entry's item id is the row position and its group
 * id names the action (6 for info, the PENDING_* values for sounds, 4 for share);
 * onContextItemSelected switches on these. Info is offered only when the row has an item, and an
 * invalid position or a missing playlist leaves the menu empty.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position)
{
	if (playlist != null && playlist.isValidIndex(position))
	{
		AudioItem track = playlist.getItem(position);
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (canSetRingtone && hasTelephony())
		{
			menu.add(PENDING_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (canSetNotificationSound)
		{
			menu.add(PENDING_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (canSetAlarmSound)
		{
			menu.add(PENDING_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (canShare)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}

/**
 * Builds each managed dialog once per id. The info dialog keeps trackInfoView so onPrepareDialog
 * and onSaveInstanceState can reach its fields. Cancelling the fetching dialog stops the running
 * task and removes the dialog, so the next showDialog builds and prepares it again.
 */
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog = null;
	
	switch (id)
	{
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		}
		case DIALOG_FETCHING_TRACK_INFO:
		{
			final ProgressDialog temp = new ProgressDialog(this);
			dialog = temp;
			temp.setMessage(getString(R.string.getting_track_info));
			temp.setIndeterminate(true);
			temp.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_FETCHING_TRACK_INFO);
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
 * Runs before every showDialog. For the info dialog it copies the trackInfo fields into the views.
 * For the fetching dialog it starts the task that loads info for trackInfoItem, and that task's
 * callback later closes this dialog and opens the info one.
 */
@Override
protected void onPrepareDialog(int id, final Dialog dialog)
{
	super.onPrepareDialog(id, dialog);

	if (id == DIALOG_TRACK_INFO)
	{
		// If the dialog is prepared while not flagged as showing, its views keep their earlier
		// contents.
		if (showingTrackInfo && trackInfoView != null)
		{

			{
				TextView titleTextView =
					(TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null)
				{
					// An empty title shows a placeholder; each section below is hidden entirely,
					// heading, divider and text, when its value is null or empty.
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
					trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
					trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView descTextView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descHeading != null)
					{
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null)
					{
						descLine.setVisibility(View.VISIBLE);
					}
					if (descTextView != null)
					{
						descTextView.setText(trackInfoDescription);
						descTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling now would be clamped to the old content height.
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
					if (descHeading != null)
					{
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null)
					{
						descLine.setVisibility(View.GONE);
					}
					if (descTextView != null)
					{
						descTextView.setVisibility(View.GONE);
					}
				}
			}

			return;
		}
	}
	else if (id == DIALOG_FETCHING_TRACK_INFO)
	{
		final AudioItem item = trackInfoItem;
		if (item != null)
		{
			// Live streams skip the file-metadata tasks. Their page is fetched by RemoteInfoTask
			// unless that address last failed, in which case the dialog opens at once with empty
			// metadata.
			if (item.type.isLiveStream())
			{
				if (isNewHtml(item.uri))
				{
					trackInfoItem = item;
					RemoteInfoTask.LoadCallback callback =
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
					};

					RemoteInfoTask temp =
						new RemoteInfoTask(callback);
					trackInfoTask = temp;
					temp.execute(new String[]{item.uri});
				}
				else
				{
					showTrackInfo(item, StreamMetadata.empty());
				}
				return;
			}

			// For all other tracks the callback clears the fetch state itself and fills artist,
			// album and year from the tag data, without going through showTrackInfo.
			trackInfoItem = item;
			TrackInfoCallback callback =
				new TrackInfoCallback() {
			    @Override
			    public void onTrackInfo(TrackInfo info) {
			        trackInfoTask = null;
			        trackInfoItem = null;
			        removeDialog(DIALOG_FETCHING_TRACK_INFO);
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

			// Bundled assets are read through a descriptor opened relative to the playlist folder;
			// for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
			if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(callback);
				trackInfoTask = assetTask;

				try
				{
					String itemUri = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder))
					{
						itemUri = folder + "/" + itemUri;
					}
					AssetFileDescriptor assetFd = this.getAssets().openFd(itemUri);
					assetTask.execute(new AssetFileDescriptor[]{assetFd});
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								showTrackInfo(item, StreamMetadata.empty());
							}
						});
					}
					
					return;
				}
			}

			// All remaining tracks go to FetchTrackInfoTask with their URI.
			FetchTrackInfoTask temp =
				new FetchTrackInfoTask(callback);
			trackInfoTask = temp;
			temp.execute(new String[]{item.uri});
			return;
		}

		// No item means there is nothing to fetch. The removal is posted because the dialog is
		// being prepared for display at this moment.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_FETCHING_TRACK_INFO);
				}
			});
		}
	}
}

/**
 * Remembers the text in statusText even when the view cannot be found yet, so onSaveInstanceState
 * keeps it.
 */
private void setTrackTitle(String text)
{
	statusText = text;
	if (trackTitleView == null)
	{
		trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	
	if (trackTitleView != null)
	{
		trackTitleView.setText(text);
	}
}

private void setCurrentTime(String text)
{
	if (currentTimeView == null)
	{
		currentTimeView = (TextView) findViewById(R.id.time_current);
	}
	
	if (currentTimeView != null)
	{
		currentTimeView.setText(text);
	}
}

/**
 * Copies the service position into the seek bar and time once, then reposts itself every 1000 ms
 * while the service reports playing; it stops by not reposting. Position -1 shows 0:00. seekBar is
 * only looked up in the Stopped branch of AudioServiceReceiver, so the time view usually carries
 * the repost.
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
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}
};

/**
 * Ends a live-stream fetch. It clears the fetch state and, on the handler's thread, closes the
 * progress dialog and fills the info dialog. With real metadata, the title gets the stream's song
 * title after a blank line, and the stream section lists status, listeners, peak, maximum and
 * bitrate, one per line. With StreamMetadata.empty() only the title and description show. Artist,
 * album and year are always cleared.
 */
private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
{
	trackInfoTask = null;
	trackInfoItem = null;
	
	if (handler != null)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_FETCHING_TRACK_INFO);
				String text;
				String lineSep;
				if (metadata != null && metadata != StreamMetadata.empty())
				{
					lineSep = System.getProperty("line.separator");
					
					if (metadata.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					text = "";
					// A non-zero status reads as online and zero as offline.
					text += getString((metadata.status != 0) 
						? R.string.metadata_status_online
						: R.string.metadata_status_offline);
					text += lineSep;
					text += 
						getString(R.string.metadata_current_listeners, 
							metadata.currentListeners, 
							metadata.uniqueListeners);
					text += lineSep;
					text += 
						getString(R.string.metadata_peak_listeners, 
							metadata.peakListeners);
					text += lineSep;
					text += 
						getString(R.string.metadata_max_listeners, 
							metadata.maxListeners);
					text += lineSep;
					text += 
						getString(R.string.metadata_bitrate, 
							metadata.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					text = "";
				}
				
				trackInfoShoutcast = text;
				
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(item.uri);
			}
		});
	}
}

/**
 * False for a null address or for the address stored in lastBadHtml, so one failing page is not
 * fetched again until a different failure replaces it.
 */
private boolean isNewHtml(String url)
{
	return (url != null && !url.equals(lastBadHtml));
}

/**
 * True when the service is connected and holds this screen's playlist, by isSameAs. Most updates
 * from the service are ignored otherwise.
 */
private boolean isPlaylistPlaying()
{
	return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());		
}

/**
 * Routes the control buttons. Play always starts from the playlist's current index through the
 * service, and pause and stop are plain service actions. Previous and next go through the service
 * only when it plays this playlist; otherwise they move the local current index and redraw the
 * list.
 */
@Override
public void onClick(View view)
{
	if (view != null)
	{
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}

				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					startService(new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}
			case R.id.prev:
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.next:
			{
				if (isPlaylistPlaying())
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
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.indicator_shuffle:
			{
				Playlist.PlaybackOrder currentOrder = getPlaybackOrder();
				if (currentOrder == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode nextMode = null;
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
				// each new mode in a toast.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode)
				{
					case OFF:
					{
						nextMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(nextMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						nextMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						nextMode = Playlist.RepeatMode.OFF;
						setRepeatMode(nextMode, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}
}

/**
 * Applies the order to both the screen's and the service's playlist objects, which may be
 * different objects, stores it under PLAYLIST_MODE in the audio preferences, and shows the message
 * if one is given. Menu calls pass null and so stay silent.
 */
private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String message)
{
	if (playlist != null)
	{
		playlist.playbackOrder = playbackOrder;
	}

	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
	if (servicePlaylist != null)
	{
		servicePlaylist.playbackOrder = playbackOrder;
	}

	SharedPreferences prefs = getAudioPreferences();
	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", playbackOrder.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0)
	{
		showToast(message);
	}
}

/**
 * Same pattern for the repeat mode: the service applies it through setRepeatMode, the local
 * playlist gets the field, and the mode name is stored under REPEAT_MODE.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
{
	if (audioService != null)
	{
		audioService.setRepeatMode(repeatMode);
	}

	if (playlist != null)
	{
		playlist.repeatMode = repeatMode;
	}

	SharedPreferences prefs = getAudioPreferences();
	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0)
	{
		showToast(message);
	}
}

/**
 * Aligns the controls with the service, but only while the service plays this screen's playlist.
 * The title is rewritten only when the cached title view is null, which playTrackAt and onStop
 * arrange. While playing, the progress updater starts one second later.
 */
private void updatePlaybackUi()
{
	if (audioService != null && isPlaylistPlaying())
	{
		if (audioService.isActive())
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int currentPosition = audioService.getPosition();
			setCurrentTime((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");

			if (audioService.isPlaying() && currentTimeView != null)
			{
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setCurrentTime("0:00");
		}

		updatePlayPauseButtons(
			(audioService.isPlaying()));
	}
}

private void updatePlayPauseButtons(boolean isPlaying)
{
	// Pause replaces play only when the service is playing this very playlist; playback of another
	// list still shows the play button.
	isPlaying = (isPlaying && isPlaylistPlaying());
	if (playButton == null)
	{
		playButton = (ImageButton) findViewById(R.id.play);
	}

	if (playButton != null)
	{
		if (isPlaying)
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
		pauseButton = (ImageButton) findViewById(R.id.pause);
	}

	if (pauseButton != null)
	{
		if (isPlaying)
		{
			pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			pauseButton.setVisibility(View.GONE);
		}
	}
}

/**
 * Binds to the audio service with a START intent unless already bound or binding, and registers
 * each of the three local receivers once; onStop reverses all of it. playerType is read again on
 * every start.
 */
@Override
public void onStart()
{
	super.onStart();

	this.playerType =
		PodcastPreferences.getPlayerType(this);

	if (!serviceBound && !serviceBinding)
	{
		serviceBinding = true;
		Intent startIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
		startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
		bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
	}

	if (audioServiceReceiver == null)
	{
		IntentFilter filter = 
				new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
		filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
		filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
		filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null)
		{
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
	}

	if (setRingtoneReceiver == null)
	{
		 IntentFilter filter = 
			new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
		 filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
		 filter.addCategory(Intent.CATEGORY_DEFAULT);
		 setRingtoneReceiver = new SetRingtoneReceiver();
		 if (setRingtoneReceiver != null)
		 {
			 broadcastManager.registerReceiver(setRingtoneReceiver, 
						filter);
		 }
	}

	if (playlistManagerReceiver == null)
	{
		IntentFilter filter = 
				new IntentFilter("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null)
		{
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	updatePlaybackUi();
}

@Override
protected String getActivityTypeForAnalytics()
{
	return "Radio";
}

@Override
protected String getActivityTitleForAnalytics()
{
	return getString(R.string.Radio113827_activity_title);
}

private static String getEventName()
{
	// Returns "radio_event".
	String prefix = "Radio".toLowerCase();
	return prefix + "_event";
}

/**
 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
 * cache sync, unbinds, unregisters all three receivers and drops cached views so they are looked
 * up again after a restart. Manager broadcasts sent while stopped are therefore missed, and
 * onRestart makes up for that by reading the manager's status.
 */
@Override
public void onStop()
{
	super.onStop();
	
	if (playlistExpandable)
	{
		if (!Radio113827_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
	}
	
	if (cacheTask != null)
	{
		cacheTask.cancel(true);
		cacheTask = null;
	}
	
	if (serviceBound)
	{
		unbindService(audioServiceConnection);
		serviceBound = false;
		serviceBinding = false;
	}
	
	if (audioServiceReceiver != null)
	{
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	
	if (setRingtoneReceiver != null)
	{
		broadcastManager.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	
	if (playlistManagerReceiver != null)
	{
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}
	
	trackTitleView = null;
	seekBar = null;

	stopRefreshAnimation();
}

/**
 * For expandable lists, reads the manager's stored status again: EXPANDED leads to a new
 * expansion, and SAVED reloads the file if it is at most one day old. Any other status starts
 * nothing.
 */
@Override
protected void onRestart()
{
	super.onRestart();

	if (playlistExpandable)
	{
		AdManager.refresh();

		PlaylistStatus status = Radio113827_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(86400000L);
		}
	}
}

/**
 * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so the answer
 * there is always true.
 */
private boolean canWriteSettings()
{
	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
}

/**
 * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it to the
 * JSON file afterwards. The template carrying name, source, order, repeat mode and id goes through
 * a static setter on the manager, while the intent carries only resource ids and the file name.
 * The reply is PLAYLIST_EXPANDED or ERROR, and both stop the animation started here.
 */
private void expandPlaylist()
{
	Intent intent = new Intent(
		"com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.action.EXPAND",
		null,
		this.getApplicationContext(),
		Radio113827_PlaylistManager.class);

	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.name = "Radio113827/radio_playlist_13";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.playbackOrder = getPlaybackOrder();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.id = this.getClass().getName();

	Radio113827_PlaylistManager.setLoadedPlaylist(builder.build());
	intent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
		R.array.Radio113827_track_files);
	intent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Radio113827_track_titles);
	intent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Radio113827_track_descriptions);
	intent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Radio113827_track_types);
	intent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
		"Radio113827_playlist.json"
		);

	intent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		true);

	startService(intent);

	startRefreshAnimation();
}

/**
 * Attaches an adapter on the first call and swaps the playlist into it on later calls, restores
 * the saved scroll row, then handles pending auto-play if the service is already connected;
 * otherwise onServiceConnected handles it.
 */
private void refreshPlaylistView()
{
	if (recyclerView == null)
	{
		return;
	}

	if (recyclerView.getAdapter() == null)
	{
		PlaylistAdapter adapter = new PlaylistAdapter(
			this,
			this,
			this,
			playlist,
			R.layout.audio_list_row_radio113827);

		recyclerView.setAdapter(adapter);
	}
	else
	{
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setPlaylist(playlist);
		}
	}

	restoreListPosition();

	if (playlist != null && audioService != null)
	{
		if (autoPlayTrackIndex >= 0)
		{
			Playlist serviceList = audioService.getPlaylist();
			boolean isSameList = playlist.isSameAs(serviceList);
			// Auto-play only takes over a stopped service, or a paused one holding another
			// playlist; paused playback of this list is left for the user to resume.
			if (audioService.isStopped()
				|| (audioService.isPaused() && !isSameList))
			{
				playTrackAt(autoPlayTrackIndex);
			}

			// The index is consumed even when nothing was played, so it applies only once.
			this.autoPlayTrackIndex = -1;
		}
		else if (autoPlayPending)
		{
			Playlist serviceList = audioService.getPlaylist();
			boolean isSameList = playlist.isSameAs(serviceList);
			if (audioService.isStopped()
				|| (audioService.isPaused() && !isSameList))
			{
				playTrackAt(0);
			}
		}
		else
		{
			// Nothing pending; autoPlayPending is already false here.
			return;
		}

		autoPlayPending = false;
	}
}

/**
 * A named preferences file for the playback mode settings, separate from the activity's own
 * getPreferences file that holds the list position.
 */
private SharedPreferences getAudioPreferences()
{
	return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity",
		Context.MODE_PRIVATE);
}

/**
 * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. It replies
 * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes this screen request a fresh
 * expansion.
 */
private void loadPlaylist(long maxAgeMillis)
{
	Intent loadIntent = new Intent(
		"com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.action.LOAD",
		null,
		this,
		Radio113827_PlaylistManager.class);

	loadIntent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
		"Radio113827_playlist.json"
	);

	loadIntent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
		maxAgeMillis
	);

	startService(loadIntent);
}

/**
 * Asks the manager to write the current playlist to the same JSON file that loadPlaylist reads.
 */
private void savePlaylist()
{
	Intent intent = new Intent(
		"com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.action.SAVE",
		null,
		this,
		Radio113827_PlaylistManager.class);

	intent.putExtra(
		"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
		"Radio113827_playlist.json"
		);
	
	// Hand the in-memory playlist to the manager before saving
	Radio113827_PlaylistManager.setLoadedPlaylist(playlist);

	startService(intent);
}

private boolean hasTelephony()
{
	TelephonyManager telManager =
		(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE rules out
	// ringtones.
	return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

private Playlist.PlaybackOrder getPlaybackOrder()
{
	// The playlist's order comes first, then the service's. The PLAYLIST_MODE preference
	// written by setPlaybackOrder is not read here.
	Playlist.PlaybackOrder playbackOrder = null;
	
	if (playbackOrder == null)
	{
		if (playlist != null)
		{
			playbackOrder = playlist.playbackOrder;
		}
		else if (audioService != null)
		{
			playbackOrder = audioService.getPlaybackOrder();
		}
		else
		{
			playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		}
	}	
	
	return playbackOrder;
}

private static boolean isExternalStorageMounted()
{
	// Only the read-write mounted state counts; read-only media does not.
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

/**
 * Expands the refresh item's action view. If the menu is not built yet, the request is stored and
 * replayed by onCreateOptionsMenu.
 */
private void startRefreshAnimation()
{
	if (refreshMenuItem != null)
	{
		MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	else
	{
		startProgressWhenReady = true;
	}
}
/**
 * Always clears the stored request, so a stop that comes before the menu exists cancels a pending
 * start.
 */
private void stopRefreshAnimation()
{
	if (refreshMenuItem != null)
	{
		MenuItemCompat.collapseActionView(refreshMenuItem);
	}

	startProgressWhenReady = false;
}

/**
 * OK and Cancel share one listener, which tells them apart by the button code; a back press or
 * outside touch goes to cancelListener.
 */
private void showPermissionDialog(String message,
	DialogInterface.OnClickListener permissionRequester,
	DialogInterface.OnCancelListener cancelListener)
{
	new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, permissionRequester)
		.setNegativeButton(android.R.string.cancel, permissionRequester)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
}

// Aligns the freshly loaded playlist with the one the service is playing and hands it to the service
private void adoptPlaylist(Playlist newPlaylist)
{
	if (audioService != null && newPlaylist != null)
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// The receivers assign playlist = newPlaylist before calling, so this compares the
			// service's list with the new one. If they do not match and are not the same list by
			// isSameAs, the method returns without handing anything over; if they are the same
			// list, the playing index is carried across.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				int playingIndex = servicePlaylist.getCurrentIndex();
				// If the service's own index is unset or no longer points at what it is playing,
				// the playing track is looked up in the new list, first as an item and then by its
				// address.
				if (playingIndex == -1
					|| !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))
				{
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null)
					{
						playingIndex = newPlaylist.indexOf(playingItem);
						if (playingIndex == -1)
						{
							// find by uri
							playingIndex = newPlaylist.indexOfUri(playingItem.uri);
						}
					}
					else
					{
						playingIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(playingIndex))
				{
					newPlaylist.setCurrentIndex(playingIndex);
				}
			}

			// The new list takes over the service's playback state before it is handed to the
			// service.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
}

/**
 * Completes binding. It takes the service from the binder, refreshes the controls and blinks the
 * time if this playlist is paused. A service with no tracks is given this screen's list. A service
 * already holding the same list keeps its own object, which the screen and the adapter then share,
 * so index changes are seen by both. Pending auto-play is handled last, as in refreshPlaylistView.
 */
private ServiceConnection audioServiceConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) 
	{
		// cast the IBinder and get the service instance
		audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

		serviceBound = true;
		
		updatePlaybackUi();
		
		if (audioService != null && isPlaylistPlaying()
			&& audioService.getState() == AudioService.PlaybackState.Paused)
		{
			if (titleBlinker != null)
			{
				titleBlinker.start();
			}
		}
		
		if (playlist != null && audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(servicePlaylist))
			{
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}

			if (autoPlayTrackIndex >= 0)
			{
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				if (audioService.isStopped()
					|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Only the bound flag is reset; audioService keeps its last reference until onDestroy
		// clears it.
		serviceBound = false;
	}
};

/**
 * On connect, selects the shared cache file and calls mergeAndDelete with this screen's own cache
 * file. On disconnect, it clears the bound flag and the metadata loader.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) 
	{
		// cast the IBinder and get the service instance
		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

		cacheServiceBound = true;

		audioCacheService.selectFile("audio_cache.dat");

		audioCacheService.mergeAndDelete("Radio113827_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		cacheServiceBound = false;

		metadataLoader = null;
	}
};

/**
 * Background pass that brings the cache service's records for each playlist track in line with the
 * files on storage and with what the audio service is playing. It returns whether any record
 * changed, and onPostExecute then redraws the list. Every collaborator is reached through the
 * radio field, which therefore must be set before execute. Cancellation is checked before each
 * track.
 */
final class CacheSyncTask extends AsyncTask
{
	Radio113827 radio;
	
	@Override
	protected final void onPostExecute(Object updated)
	{
		if (!isCancelled() && ((Boolean)updated).booleanValue())	
		{	
			if (radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}	
			}
		}
	}
	
	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean updated = false;
		if (radio.playlist != null && radio.audioCacheService != null)
		{
			// Storage and network state are read once per run, not once per track.
			boolean storageAvailable = isExternalStorageMounted();
			boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
			if (radio.audioService != null)
			{
				boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem currentItem =
					(isPlaylistPlaying) ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = radio.playlist.size();
				updated = false;
				for (int index = 0; index < playlistSize; index++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem iteratorItem = radio.playlist.getItem(index);
					if (iteratorItem == null)
					{
						continue;
					}

					String podcastUri = iteratorItem.uri;
					boolean isCurrent = iteratorItem.matches(currentItem);

					if (radio.audioCacheService.hasItem(podcastUri))
					{
						CacheItem iteratorCacheItem =
							radio.audioCacheService.getItem(podcastUri);

						// A flagged item whose file is missing, or whose storage is not mounted,
						// gets setItemFlag(false).
						if (iteratorCacheItem.pinned)
						{
							boolean found = (storageAvailable && radio.audioCacheService != null
								&& iteratorCacheItem.fileName != null && iteratorCacheItem.fileName.length() > 0
								&& new File(radio.audioCacheService.getItemPath(iteratorCacheItem.fileName)).exists());

							if (!found)
							{
								radio.audioCacheService.setItemFlag(podcastUri, false);
								updated = true;
							}
						}
						else
						{
							// An unflagged downloaded item is flagged when its file exists and
							// reset to NONE when it does not; either way the list needs redrawing.
							if (iteratorCacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean found = (storageAvailable && radio.audioCacheService != null
									&& iteratorCacheItem.fileName != null && iteratorCacheItem.fileName.length() > 0
									&& new File(radio.audioCacheService.getItemPath(iteratorCacheItem.fileName)).exists());

								if (found)
								{
									radio.audioCacheService.setItemFlag(podcastUri, true);
								}
								else
								{
									radio.audioCacheService.setItemStatus(podcastUri,
										CacheItem.CacheState.NONE);
								}

								updated = true;
							}
						}

						CacheItem.CacheState cacheState = iteratorCacheItem.state;
						// Queued items start downloading only when the network allows it, and
						// never for live streams or non-remote tracks.
						if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
						{
							if (iteratorItem.isRemote() && !iteratorItem.type.isLiveStream())
							{
								radio.audioCacheService.download(iteratorItem.uri);
							}
						}
						else if (cacheState == CacheItem.CacheState.PLAYING
							|| cacheState == CacheItem.CacheState.STREAMING)
						{
							// A PLAYING or STREAMING mark on any track other than the service's
							// current one becomes STOPPED.
							if (!isPlaylistPlaying || !isCurrent)
							{
								radio.audioCacheService.setItemStatus(podcastUri,
									CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}

					// The current track's mark follows the service: STREAMING or PLAYING while
					// playing, PAUSED when paused. A stopped service leaves the mark as it is.
					if (isPlaylistPlaying)
					{
						if (isCurrent)
						{
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
									radio.audioCacheService.setItemStatus(
										podcastUri,
										CacheItem.CacheState.STREAMING);
									updated = true;
								}
								else
								{
									radio.audioCacheService.setItemStatus(
										podcastUri,
										CacheItem.CacheState.PLAYING);
									updated = true;
								}
							}
							else if (radio.audioService.isPaused())
							{
								radio.audioCacheService.setItemStatus(
									podcastUri,
									CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a connected service only the file checks run, and the play marks are
				// left as they are.
				int playlistSize = radio.playlist.size();
				updated = false;
				for (int index = 0; index < playlistSize; index++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem iteratorItem = radio.playlist.getItem(index);
					if (iteratorItem == null)
					{
						continue;
					}

					String podcastUri = iteratorItem.uri;

					if (radio.audioCacheService.hasItem(podcastUri))
					{
						CacheItem iteratorCacheItem =
							radio.audioCacheService.getItem(podcastUri);

						if (iteratorCacheItem.pinned)
						{
							boolean found = (storageAvailable && radio.audioCacheService != null
								&& iteratorCacheItem.fileName != null && iteratorCacheItem.fileName.length() > 0
								&& new File(radio.audioCacheService.getItemPath(iteratorCacheItem.fileName)).exists());

							if (!found)
							{
								radio.audioCacheService.setItemFlag(podcastUri, false);
								updated = true;
							}
						}
						else
						{
							if (iteratorCacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean found = (storageAvailable && radio.audioCacheService != null
									&& iteratorCacheItem.fileName != null && iteratorCacheItem.fileName.length() > 0
									&& new File(radio.audioCacheService.getItemPath(iteratorCacheItem.fileName)).exists());

								if (found)
								{
									radio.audioCacheService.setItemFlag(podcastUri, true);
								}
								else
								{
									radio.audioCacheService.setItemStatus(podcastUri,
										CacheItem.CacheState.NONE);
								}

								updated = true;
							}
						}
					}
				}
			}
		}
		
		return Boolean.valueOf(updated);
	}
}

// This receiver gets status messages from the Service, such as state changed, position changed, or track changed.
public class AudioServiceReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();

		// Broadcasts are ignored unless the service is playing this screen's playlist.
		if (!isPlaylistPlaying())
		{
			return;
		}

		if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action))
		{
			String stateString = 
				intent.getStringExtra(
					"com.LorbeTix.MusicSince50.extra.STATE");
			intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
			// The STATE extra must be a PlaybackState name; valueOf throws for anything else.
			AudioService.PlaybackState state = 
				AudioService.PlaybackState.valueOf(stateString);
			
			switch (state)
			{
				case Preparing:
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
	
					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");

					break;
				}
				case Playing:
				{
					updatePlaybackUi();
					updatePlayPauseButtons(true);
	
					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
	
					break;
				}
				case Paused:
				{
					updatePlayPauseButtons(false);
	
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}
					break;
				}
				// Stopped looks up the seek bar, resets progress and time, and blanks the title
				// unless it already shows the no_track text.
				case Stopped:
				{
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
	
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
		
					updatePlayPauseButtons(false);
	
					if (titleBlinker != null && currentTimeView != null)
					{
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
	
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
	
					break;
				}
				default:
				{
					break;
				}
			}

			// Every state change redraws all rows.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			
			return;
		}

		if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action))
		{
			if (seekBar != null)
			{
				int position = intent.getIntExtra(
					"com.LorbeTix.MusicSince50.extra.SEEK_POSITION",
					0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				int position = intent.getIntExtra(
					"com.LorbeTix.MusicSince50.extra.SEEK_POSITION",
					0);
				setCurrentTime(TimeFormatter.format(position));
			}
		
			return;
		}
		
		if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String nowPlaying = 
				intent.getStringExtra(
					"com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
			
			// An empty text becomes the no_track text. A non-empty text arriving while the service
			// is stopped blanks the title, unless the title currently shows no_track.
			boolean statusTextPlaying = (nowPlaying != null && nowPlaying.length() != 0);
			
			if (!statusTextPlaying)
			{
				nowPlaying = getString(R.string.no_track);
			}
			else if (audioService != null)
			{
				if (audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
			}
			
			setTrackTitle(nowPlaying);

			return;
		}
		
		if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action))
		{
			return;
		}
		
		if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action))
		{
			String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
			if (errorMessage != null)
			{
				setTrackTitle(errorMessage);
			}

			return;
		}
	}
}

/**
 * Receives the playlist manager's results. LOADED and EXPANDED replace this screen's playlist with
 * the manager's, reset repeat to OFF, keep the current order and hand the list to the service.
 * NOT_LOADED falls back to expanding, and an ERROR for expansion stops the refresh animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before the playlist is replaced: true when the service has no playlist or
			// holds the one about to be replaced, and the service is then switched to the new
			// list.
			boolean len = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			// Read before the swap, so the order comes from the outgoing playlist.
			Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

			Playlist temp = Radio113827_PlaylistManager.getLoadedPlaylist();
			if (temp != null)
			{
				playlist = temp;
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = playbackOrder;
				adoptPlaylist(playlist);

				refreshPlaylistView();
				// The loaded list is written back right after loading.
				savePlaylist();

				if (len)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				updatePlaybackUi();
				
				if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}
				}
			}
		}
		else if ("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// When the manager reports it could not load, a fresh expansion is requested.
			expandPlaylist();
		}
		else if ("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean len = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

			Playlist temp = Radio113827_PlaylistManager.getLoadedPlaylist();
			if (temp != null)
			{
				playlist = temp;
				playlist.repeatMode = repeatMode;
				playlist.playbackOrder = playbackOrder;
				adoptPlaylist(playlist);

				// No save here, because expandPlaylist already asked the manager to save after
				// expanding.
				refreshPlaylistView();
				if (len)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}

			stopRefreshAnimation();
		}
		else if ("com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING changes the
				// screen.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus)
				{
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}
}

/**
 * Registered in onStart for the setter service's RINGTONE_SET and ERROR actions.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (!"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action);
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

/**
 * Creates the shared toast on first use, then only swaps its text, so quick successive messages
 * replace each other.
 */
private void showToast(String message)
{
	if (message != null && message.length() > 0)
	{
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
		}
		
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
}

@Override
public void onResume()
{
	super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
	configRetained = true;
	return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Receives the toolbar colors. An opaque white toolbarColor leaves the control bar background as
 * it is. The status bar color goes on to applyToolbarColor as the icon tint, where opaque white
 * again means take the theme's text color.
 */
@Override
protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
{
	if (toolbarColor != 0xffffffff)
	{
		this.toolbarColor = toolbarColor;
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
		if (bottomBar != null)
		{
			bottomBar.setBackgroundColor(this.toolbarColor);
		}
	}

	applyToolbarColor(statusBarColor);
}

@Override
protected void onUserLeaveHint() 
{
}

@Override
protected void setContentView()
{
	// The layout must provide the music_controls stub, the recycler and the ad container that
	// onCreate looks up; the recycler is used without a null check.
	setContentView(R.layout.audio_main);
}

@Override
public void onDelayedAdLoad()
{
	super.onDelayedAdLoad();

	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdManager.loadContentAd(this, contentAdLayout);
}

/**
 * Cancels any track info fetch and drops its item so nothing starts it again, then releases the
 * service reference; unbinding already happened in onStop.
 */
@Override
public void onDestroy()
{
	if (trackInfoTask != null)
	{
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	
	trackInfoItem = null;
	
	audioService = null;

	super.onDestroy();
}

/**
 * Dispatches context entries by group id, with the item id carrying the row position. Sound groups
 * go through the write-settings step first when the app may not yet write system settings. Groups
 * 11 to 19 act on the chosen row's cache and playback: download then play, download only, cancel
 * download, play, pause, stop, rewind and delete.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
	final int itemId = item.getItemId();
	// Item id -1 carries no row, so the base class handles it.
	if (itemId != -1)
	{
		switch (item.getGroupId())
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// showDialog triggers onPrepareDialog, which reads trackInfoItem to start
						// the fetch, so the field has to be set first.
						trackInfoItem = audioItem;
						showDialog(DIALOG_FETCHING_TRACK_INFO);
					}
				}
				break;
			}
			case PENDING_RINGTONE:
			{
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PENDING_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(PENDING_RINGTONE, itemId);
					}
				}
				break;
			}
			case PENDING_NOTIFICATION:
			{
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PENDING_NOTIFICATION, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(PENDING_NOTIFICATION, itemId);
					}
				}
				break;
			}
			case PENDING_ALARM:
			{
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PENDING_ALARM, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(PENDING_ALARM, itemId);
					}
				}
				break;
			}
			case 4:
			{
				if (canShare)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String link = buildListeningText(audioItem);
							if (link.length() == 0)
							{
								link = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultAccentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, link);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}
			case 11:
			{
				// Saving track, then playing it:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
					{
						// The play request is wrapped in a PendingIntent and passed to the
						// download as its autoplay intent. It carries the track index, player
						// type, playlist id, the manager's action prefix, the title and a second
						// PendingIntent that loads the saved playlist file. Fresh request codes
						// from RequestCodes keep the two PendingIntents from matching and
						// replacing each other.
						int saveRequestCode = RequestCodes.next();
						Playlist savePlaylist = playlist;
						String trackTitle = selectedItem.title;

						Intent playIntent = new Intent(
							"com.LorbeTix.MusicSince50.audio.action.PLAY",
							null,
							Radio113827.this,
							AudioService.class);

						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
						
						if (savePlaylist != null)
						{
							playIntent.putExtra(
								"com.LorbeTix.MusicSince50.extra.PLAYLIST_ID",
								savePlaylist.id);
						}
						
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113827_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", trackTitle);
						}

						Intent playlistLoadingIntent = Radio113827_PlaylistManager.createLoadIntent(
							Radio113827.this,
							"Radio113827_playlist.json");

						playIntent.putExtra(
							"com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Radio113827.this, RequestCodes.next(),
								playlistLoadingIntent, 0)
						);

						PendingIntent pendingPlayIntent =
							PendingIntent.getService(Radio113827.this, saveRequestCode, playIntent, 0);

						if (pendingPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							// With the cache service bound, the download starts directly;
							// otherwise the same request goes out as a DOWNLOAD intent that starts
							// the service.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(
									selectedItem.uri,
									false,
									true,
									pendingPlayIntent
								);
							}
							else
							{
								Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, Radio113827.this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Save to the cache:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isRemote())
					{
						// Live streams cannot be saved and are skipped without a message.
						if (!selectedItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri);
							}
							else
							{
								final Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, Radio113827.this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Play it
				playTrackAt(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause it
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds.
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio113827.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17:
			{
				// Stop it
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio113827.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18:
			{
				// Rewind it
				boolean updated = false;
				// Rewind seeks the playing row to 0 and sets its cached size to 0. For any other
				// row only the cached size is reset, which needs the cache service.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Set it to start from the beginning
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case 19:
			{
				// Delete the saved track:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(selectedItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, Radio113827.this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	return super.onContextItemSelected(item);
}

/**
 * First step when the app may not write system settings. It records the request, explains it in a
 * dialog and, on OK, opens the system screen for this package with request code 50.
 * onActivityResult continues from there; refusing or cancelling drops the pending request.
 */
private void requestWriteSettingsThenSet(int requestCode, int selectedItemIndex)
{
	pendingRequestType = requestCode;
	pendingItemIndex = selectedItemIndex;

	DialogInterface.OnClickListener permissionRequester =
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestType = PENDING_NOTHING;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			pendingRequestType = PENDING_NOTHING;
			pendingItemIndex = -1;
		}
	};

	showPermissionDialog(
		getString(R.string.write_settings_permission_request),
		permissionRequester,
		cancelListener
		);
}

}
