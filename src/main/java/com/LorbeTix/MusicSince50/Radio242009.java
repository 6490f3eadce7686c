/*
 * Runs a radio list screen: it builds or loads a playlist of tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next to a bound AudioService as start intents.
 * Loading, expanding and saving the playlist happen in Radio242009_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver applies to the activity's playlist and to the service.
 * AudioServiceReceiver keeps the title, time text, seek bar and play/pause buttons in step with
 * the service's broadcasts, but only while this screen's playlist isSameAs the one the service
 * holds. Row context-menu entries set sounds after permission checks, share a track, show a track
 * info dialog filled by background tasks, or drive AudioCacheService downloads. Receivers are
 * registered in onStart and unregistered in onStop, and the audio service is bound in onStart and
 * unbound in onStop.
 */
package com.LorbeTix.MusicSince50;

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

public class Radio242009 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;


	/**
	 * The field is static, so this one checker is shared by every instance of the activity rather
	 * than rebuilt per screen.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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

	/**
	 * A value of -1 means not yet resolved; onCreate fills it from ColorHelper.getThemeIndex, and
	 * both share paths pass it to ColorHelper.getAppName for the fallback text.
	 */
	int appNameResId = -1;
	/**
	 * Set only by onToolbarSwatchReady when the swatch supplies an accent other than -1, and then
	 * painted behind the music controls.
	 */
	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Root of the track info dialog's content, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its headings, text views and scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text; captured in onSaveInstanceState, restored in
	 * onCreate and applied by a posted scrollTo in onPrepareDialog. Each new lookup resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is pending behind progress dialog 3; it is saved under
	 * GettingTrackInfo so a recreated activity can resume the lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by each result path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * When false, onPrepareDialog leaves dialog 2 unfilled; set just before showDialog(2) and
	 * cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * URL of the last stream whose remote lookup failed with code -3 or -1. isNewBadUrl compares
	 * against it so that stream is not queried again, and it is carried across instance-state
	 * saves.
	 */
	volatile String lastBad7Html;

	/**
	 * This screen's playlist; null until built from resources or delivered by the manager, and it
	 * may be replaced by the service's own instance when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources hold expandable entries; then the playlist goes through the
	 * manager, is saved in onStop, reloaded in onRestart, and the refresh menu item is offered.
	 */
	private boolean playlistExpandable;

	/**
	 * True only on a fresh launch that did not come from a notification; whichever of
	 * refreshPlaylistView or onServiceConnected handles it first clears it, so track 0 starts at
	 * most once.
	 */
	private boolean autoPlay;
	/**
	 * Set when a non-configuration instance is handed over and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item whose action view is expanded to show progress; null before the menu
	 * exists and after the item is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle. Receivers compare it with the no_track string to decide
	 * whether to blank the title when playback is stopped.
	 */
	private String statusText;

	private AudioService audioService;
	private MetadataLoader metadataLoader;
	private AudioCacheService cacheService;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
	 * permission or settings result; -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingItem = -1;

	/**
	 * Starting value only; onCreate calls applyColors, which overwrites this and accentColorAlt.
	 */
	private int accentColor = -536870913;
	private int accentColorAlt = -536870913;

	/**
	 * Row index from the AutoPlayTrack extra, read only on a fresh launch; -1 means none. It is
	 * reset to -1 once acted on so the track starts at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Views below are looked up lazily and cached; a null field makes the next use call
	 * findViewById again, and onStop drops seekBar and trackTitleView for that reason.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * One Toast reused by showToast, so a new message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding marks a bind already requested, so onStart does not bind twice while the
	 * connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * These flags decide which sound and share entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blink tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Built with no Looper argument, so it posts to the main thread that constructs the activity;
	 * task callbacks use it to update dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is created and registered once in onStart and unregistered and nulled in
	 * onStop, so a null field means it is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}  // SetRingtoneReceiver

	/**
	 * Applies the results that Radio242009_PlaylistManager broadcasts after LOAD, EXPAND and SAVE
	 * requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: it ends up true when a service is bound
				// and holds either no playlist or one that isSameAs the current list, and in that
				// case the new list is handed to the service below.
				boolean isPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)))
				{
					isPlaying = false;
				}

				// A loaded list always gets repeat OFF, and it takes the playback order read from
				// the list it is replacing.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist loadedPlaylist = Radio242009_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.playbackOrder = playbackOrder;

					// Must run before playlist is reassigned, because applyPlaylistToService
					// compares the service's list against the old this.playlist to decide whether
					// to carry the playing index across.
					applyPlaylistToService(loadedPlaylist);
					playlist = loadedPlaylist;

					refreshPlaylistView();
					// Saving hands the freshly loaded list back to the manager through
					// setLoadedPlaylist.
					savePlaylist();

					if (isPlaying)
					{
						// Restore the playlist to the service
						audioService.setPlaylist(playlist);
						// Player type 3 is the same value the play button and the START intent in
						// onStart use.
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Playback paused on this list restarts the blinking time display after the
					// reload.
					if (audioService != null && isPlaylistActive())
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
								blinkController.start();
						}
				}
			}
			else if ("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except that nothing is saved; the refresh
				// animation is stopped whether or not a playlist was delivered.
				boolean isPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)))
				{
					isPlaying = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist loadedPlaylist = Radio242009_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					loadedPlaylist.repeatMode = repeatMode;
					loadedPlaylist.playbackOrder = playbackOrder;

					applyPlaylistToService(loadedPlaylist);
					playlist = loadedPlaylist;

					refreshPlaylistView();

					if (isPlaying)
					{
						// Restore the playlist to the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra carries a PlaylistStatus constant name; valueOf rejects any
				// other text, and only ERROR_EXPANDING changes the screen.
				String statusString = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	/**
	 * Mirrors AudioService state, position, title and error broadcasts into the music controls and
	 * the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about any other playlist, or arriving with no service or playlist, are
			// ignored so another screen's playback does not change these controls.
			if (!isPlaylistActive())
				return;

			if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
				intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name, since valueOf accepts
				// nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// A new track starts: the title comes from the service, the pause button
					// shows, blinking stops and the position is reset to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updateControls(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// Pausing shows the play button and starts the blink timer, which flips the
					// time text on each tick.
					case Paused:
						updateControls(false);
						if (blinkController != null)
							blinkController.start();
						break;

					// updatePlaybackUi also schedules progressRunnable, which then advances the
					// time every second while playing.
					case Playing:
						updatePlaybackUi();

						updateControls(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// The title is blanked on stop unless it already shows the no_track message,
					// which is kept.
					case Stopped:
						resetSeekBarAndTime();

						updateControls(false);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}

				// Every row is rebound after any state change so the rows follow the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The SEEK_POSITION extra defaults to 0 and is shown both on the seek bar,
					// when present, and as formatted time.
					int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track message. A non-empty text that
				// arrives while the service is stopped becomes "" unless the title already shows
				// no_track; for example "Station X" after stop with title "Old" yields "".
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action))
			{
				// An error with a message replaces the title; one without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}  // AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}  // AudioCacheServiceReceiver

	/**
	 * Asks the manager to load Radio242009_playlist.json, passing maxAge as the MAX_AGE_MILLISECS
	 * extra; onCreate passes 0 or 86,400,000 (24 hours) and onRestart passes 86,400,000.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent =
				new Intent("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.action.LOAD",
						null, this, Radio242009_PlaylistManager.class);
		loadIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
				"Radio242009_playlist.json");
		loadIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Applies the mode to the service and to the local list, then stores its enum name under
	 * REPEAT_MODE in the shared audio preferences; commit writes synchronously. Menu paths pass a
	 * null message, so only the repeat button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored, so it has to match a RepeatMode constant when read
				// back.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Sets the order on both the local list and the service's list, which can be different
	 * objects, and stores it under PLAYLIST_MODE in the shared audio preferences.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String toastMessage)
	{
		if (playlist != null)
			playlist.playbackOrder = playbackOrder;

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.playbackOrder = playbackOrder;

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

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Hands a newly loaded or expanded list to the bound service while keeping the service's
	 * position on it. Nothing happens without a service or list; when the service already holds a
	 * list that is neither the old this.playlist nor the same as the new one, it returns without
	 * handing anything over.
	 */
	private void applyPlaylistToService(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Runs only when the service already has a list to reconcile with.
				Playlist.prepare();

				// When the service still plays the old local list, its index and state are trusted
				// and only the player state is copied below.
				if (!servicePlaylist.isSameAs(this.playlist))
				{
					// A list unrelated to the one the service plays is never forced on it; the
					// early return skips the setPlaylist call too.
					boolean trySync = servicePlaylist.isSameAs(playlist);
					if (!trySync)
						return;

					// The service list's index is reused when the item at it equals the service's
					// current item; for example index 4 holding the playing track keeps 4.
					int index = servicePlaylist.getCurrentIndex();
					boolean matchIndex = false;

					// Try to match the indexes of the playlists
					if (index != -1)
					{
						AudioItem loadedItem = servicePlaylist.getItem(index);
						AudioItem currentItem = audioService.getCurrentItem();
						if (AudioItem.areSame(loadedItem, currentItem))
							matchIndex = true;
					}

					// Otherwise the playing item is searched in the new list by item, then by uri;
					// for example a playing track now at position 2 gives index 2, and no current
					// item gives -1.
					if (!matchIndex)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new list's current index
					// unchanged.
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the new list report the same playback state to
				// saveListPosition and the rows.
				playlist.playerState = audioService.getState();
			}

			// Reached when the service had no list or the lists were reconciled above.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative indexes are ignored; any other tap plays that row.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();

	}  // onItemClick

	/**
	 * Builds the row's context menu: the group id picks the action and the item id carries the row
	 * index, which onContextItemSelected decodes. Track info is offered only when the row resolves
	 * to an item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0,
					R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (canSetRingtone && hasTelephony())
			menu.add(1, index, 0,
					R.string.audio_context_menu_ringtone);
		if (canSetNotification)
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		if (canSetAlarm)
			menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(4, index, 0, R.string.audio_context_menu_share);

	}  // onCreateContextMenu

	/**
	 * Falls back from the local list's order to the service's order, then to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder()
	{
		Playlist.PlaybackOrder playbackOrder = null;

		if (playbackOrder == null)
		{
			if (playlist != null)
				playbackOrder = playlist.playbackOrder;
			else if (audioService != null)
				playbackOrder = audioService.getPlaybackOrder();
			else
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return playbackOrder;
	}

	/**
	 * Plays a row through the service: the local list's current index is set first, then the row's
	 * item is read from the adapter and nothing more happens if it is missing or no service is
	 * bound.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (currentItem == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto play is turned off so the service plays only the track named in TRACK_INDEX.
			audioService.setAutoPlay(false);

			// A track can be clicked to start playing it
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Radio242009.this, audioService.getClass());
			intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes updatePlaybackUi, whose title update depends on
			// the field being null, fetch the title from the service again.
			trackTitleView = null;

			// Binding with the same play intent covers the case where the service is not bound
			// yet; once bound, the controls are refreshed directly.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio242009_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
	 * If the permission is now granted the pending sound action resumes through
	 * checkPermissionAndSet, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				{
					boolean canWrite = canWriteSettings();
					if (canWrite)
					{
						if (pendingType != -1 && pendingItem != -1)
						{
							checkPermissionAndSet(pendingType, pendingItem);
						}
					}
					else
					{
						pendingType = -1;
						pendingItem = -1;
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * An accent of -1 means the swatch has none, so the controls keep their background;
	 * defaultColor is passed on to applyColors, where -1 means derive from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int defaultColor)
	{
		if (accentColor != -1)
		{
			toolbarColor = accentColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyColors(defaultColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks the time view up on first use and does nothing if the layout has none.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText is recorded even when no title view exists, so later comparisons and the saved
	 * state still see it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

  /**
   * Resets both the seek bar and the time text to the start; the seek bar is looked up again if
   * onStop dropped it.
   */
  private void resetSeekBarAndTime()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	// Toggles the time display on each tick while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick sets the visibility from blinkVisible and then flips it, so successive
			// ticks hide and show the time; with blinkVisible false the first tick hides it.
			TextView timeCurrent = timeCurrentView;
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The pause button shows only when playing is true and this list is the one the service holds;
	 * in every other case the play button shows.
	 */
	private void updateControls(boolean playing)
	{
		boolean isCurrent = playing && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Hands one row to SetRingtoneService as a ringtone, notification or alarm sound. It needs
	 * mounted external storage, a loaded playlist, a valid row and a track that is not a live
	 * stream, and a ringtone also needs telephony; each failed check shows its own toast.
	 */
	private void applySound(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
		}
		else
		{
			Toast.makeText(Radio242009.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		String folder = null;
		AudioItem item = null;

		// The playlist folder travels with the item so the service can find the track's file.
		if (playlist != null)
		{
			folder = playlist.folder;

			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			else
				item = null;

		}
		else
		{
			Toast.makeText(Radio242009.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null)
		{
			if (!item.type.isLiveStream())
			{
				// Notification and alarm sounds are allowed on devices without telephony; only the
				// ringtone type is refused there.
				if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
				{
					Intent serviceIntent = new Intent(Radio242009.this,
							SetRingtoneService.class);
					serviceIntent
							.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent
							.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", folder);
					serviceIntent
							.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
				else
					Toast.makeText(Radio242009.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
				Toast
						.makeText(
								Radio242009.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
						.show();
		}
		else
		{
			Toast.makeText(Radio242009.this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}  // applySound

	/**
	 * Maps a RingtoneManager sound type to its display name; every caller passes one of the three
	 * types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int nameResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			// Any other type throws, with the message ending in the number passed.
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameResId);
	}

	/**
	 * Assumes telephony when the TelephonyManager is unavailable and otherwise reports whether the
	 * phone type differs from PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Creates the managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
	 * while it is fetched. The activity caches each created dialog until removeDialog, while
	 * onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Radio242009 activity = this;
		Dialog dialog;

		switch (id)
		{
			case 2:  // Track Info
				// The inflated view is kept in a field because the dialog's contents are filled
				// later in onPrepareDialog and its scroll position read in onSaveInstanceState.
				trackInfoView = LayoutInflater.from(activity).inflate(
						R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(activity)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:  // Getting Track Info
				{
					// The progress dialog is removed with removeDialog(3) after every lookup, so a
					// fresh one is created per request.
					ProgressDialog progressDialog = new ProgressDialog(activity);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling stops the task and forgets the item so no late result
							// opens the info dialog; removing the dialog lets the next request
							// rebuild it.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the lookup that will fill
	 * those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Track Info
				{
					// The fields are only meaningful once a lookup has finished and set
					// showingTrackInfo.
					if (!showingTrackInfo)
						return;
					if (trackInfoView == null)
						return;
					TextView titleText = (TextView)trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle :
										getString(R.string.track_has_no_title));
					// Each optional section shows its heading, divider and text only when its
					// field is non-empty and hides all three otherwise; a missing title falls back
					// to the track_has_no_title string.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll view is only looked up when a description is shown, since
							// that is the part that can need scrolling.
							final ScrollView scrollView = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the restored scroll position is applied after the
								// current pass rather than during preparation.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			// Dialog 3 starts the lookup for trackInfoItem: live streams are queried remotely,
			// asset tracks are read from the APK, and other tracks go through FetchTrackInfoTask.
			case 3:
				// Getting Track Info
				final AudioItem item = trackInfoItem;
				if (item != null)
				{  // showing progress dialog
					// Live streams have no metadata file, so their info comes from a remote status
					// query.
					if (item.type.isLiveStream())
					{
						// A stream whose URL is the last bad one is not queried again and gets
						// empty info at once.
						if (isNewBadUrl(item.uri))
						{
							// Keeping the item set during the query lets onSaveInstanceState carry
							// it across a restart.
							trackInfoItem = item;
							RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
							    @Override
							    public void onLoaded(StreamMetadata metadata) {
							        showTrackInfo(item, metadata);
							    }

							    @Override
							    public void onError(String url, int code) {
							        // A page without a status line (codes -3 and -1) keeps its address.
							        if (code == -3 || code == -1) {
							            lastBad7Html = url;
							        }
							        showTrackInfo(item, StreamMetadata.empty());
							    }
							};
							// The task is stored so cancelling the progress dialog or destroying
							// the activity can stop it.
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
							showTrackInfo(item, StreamMetadata.empty());
					}
					else
					{  // metadata file

						trackInfoItem = item;

						// Shared by the asset and fetch tasks: it clears the pending task and
						// item, then posts to the main thread to swap the progress dialog for the
						// info dialog.
						TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo metadata)
							{
								trackInfoTask = null;
								trackInfoItem = null;

								// Field values are only touched inside the posted Runnable, on the
								// handler's thread.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);  // progress dialog

											// Without metadata only the item title is shown and
											// every other section is hidden by the empty strings.
											if (metadata != null)
											{
												trackInfoTitle = metadata.title;
												trackInfoArtist = metadata.artist;
												trackInfoAlbum = metadata.album;
												trackInfoYear = metadata.year;
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
											}
											else
											{
												trackInfoTitle = item.title;
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = "";
											}

											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						// Asset tracks are opened from the APK through an AssetFileDescriptor.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try
							{
								String uri = item.uri;
								if (playlist == null)
									throw new IOException("No playlist loaded");
								// A missing playlist and a failing openFd both end in the
								// IOException path below.
								String folder = playlist.folder;
								// The folder is prefixed only when it is non-empty. For example,
								// folder "tracks" and uri "a.mp3" give "tracks/a.mp3", and an
								// empty folder gives "a.mp3". This path reads playlist.folder;
								// without a loaded playlist only the item title is shown.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

								// openFd throws IOException when the path does not exist in the
								// assets or the asset is compressed.
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});

							}
							catch (IOException e)
							{
								// On failure the dialog still opens, showing only the item title.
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
											removeDialog(3);  // progress dialog

											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							// Remaining tracks are looked up from their uri by FetchTrackInfoTask.
							FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}

				}
				else
				{
					// With no item to look up, only the progress dialog is taken down.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);  // progress dialog
							}
						});
					}
				}
		}
	}

	/**
	 * Fills the info fields for a live stream and swaps the progress dialog for dialog 2 on the
	 * main thread; the task and item are cleared first so the lookup counts as finished.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info)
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
					removeDialog(3);  // progress dialog

					String shoutcastInfoText;
					// Info that is null or is the object StreamMetadata.empty() returns shows only
					// the item title and no stream section.
					if (info != null && info != StreamMetadata.empty())
					{
						String lineSep = System.getProperty("line.separator");
						// A song title is appended after a blank line; for example title "Jazz
						// Radio" with song "Blue" gives "Jazz Radio", two line separators, then
						// "Blue".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle =
									item.title + lineSep + lineSep + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status selects the online string and zero the offline one;
						// listener counts and bitrate follow on separate lines.
						shoutcastInfoText =
								getString(info.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSep;
						shoutcastInfoText +=
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
										lineSep;
						shoutcastInfoText +=
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) + lineSep
										+
										getString(R.string.metadata_max_listeners, info.maxListeners)
										+ lineSep;
						shoutcastInfoText +=
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastInfoText = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfoText;
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	private boolean isNewBadUrl(String url)
	{
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * True only with a bound cache service, a non-empty uri and a file existing at the path the
	 * service maps that uri to.
	 */
	private boolean cachedFileExists(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Chooses the accent color and tints the music controls with it. With -1 the color comes from
	 * the toolbar theme's text color, and if the theme attribute is missing accentColor keeps its
	 * previous value.
	 */
	private void applyColors(int defaultTextColor)
	{
		// -1 is the value onCreate passes and the value onToolbarSwatchReady forwards when no
		// default color is known.
		if (defaultTextColor == -1)
		{
			// compute alternative colors based on the overall theme
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = defaultTextColor;
			}
		}
		else
			accentColor = defaultTextColor;

		// The alternate accent starts as the main accent and is replaced by the toolbar theme's
		// accent when that theme resolves.
		accentColorAlt = accentColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView img;
		TextView txt;
		// Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
		// replaces its color.
		img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		txt = (TextView)findViewById(R.id.track_title);
		if (txt != null)
			txt.setTextColor(accentColor);

		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null)
			txt.setTextColor(accentColor);

		img = (ImageView)findViewById(R.id.stop);
		if (img != null)
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. PlaylistManagerReceiver handles the EXPANDED or ERROR broadcast, and both stop
	 * the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		final Radio242009 activity = this;
		Intent expandIntent =
				new Intent("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio242009_PlaylistManager.class);

		// Before the EXPAND request, a playlist with this screen's name, class-name id, current
		// order and repeat OFF is set as the manager's loaded playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
		builder.name = "Radio242009/radio_playlist_26";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = activity.getClass().getName();
		Radio242009_PlaylistManager.setLoadedPlaylist(builder.build());

		// The four resource arrays are passed by id, so the manager reads the file, title,
		// description and type of each track itself.
		expandIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio242009_track_files);
		expandIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio242009_track_titles);
		expandIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio242009_track_descriptions);
		expandIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio242009_track_types);
		expandIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
				"Radio242009_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write Radio242009_playlist.json once expansion
		// finishes.
		expandIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Shows progress now, or defers it until the menu exists through startProgressWhenReady.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, restores the saved scroll position, and decides on automatic
	 * playback. A requested row in autoPlayTrack takes precedence over autoPlay and is consumed
	 * either way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and then only given the new playlist, which keeps the
		// RecyclerView's adapter instance.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_radio242009);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			boolean isCurrentList = false;

			// Playback starts only when the service is stopped, or paused on a different list; for
			// example a service paused on this same list leaves it paused.
			if (autoPlayTrack >= 0)
			{
				isCurrentList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlay)
			{
				isCurrentList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(0);
				}
			}
			else
				return;

			// Reached after either branch, so autoPlay is spent even when nothing was started;
			// without a pending request the method returns earlier and keeps it.
			autoPlay = false;
		}
	}

	/**
	 * Returns the SharedPreferences shared by the audio activities
	 *
	 * @return SharedPreferences object
	 */
	private SharedPreferences getAudioPreferences()
	{
		// The same preferences file holds REPEAT_MODE and PLAYLIST_MODE for all audio activities,
		// so a change here carries over to the others.
		return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Wires controls and the list, restores track info and refresh state from a saved Bundle,
	 * reads launch extras, then either loads, builds or waits for the playlist. The service
	 * connection and receivers are set up later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Receivers are registered with this LocalBroadcastManager in onStart, so broadcasts are
		// delivered only within the app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio242009_activity_title);

		// The stub is inflated with the radio controls layout; if inflation yields no view it is
		// hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id set in its own layout
			// instead of taking one from the stub.
			musicControls.setInflatedId(-1);
			View controls = musicControls.inflate();
			if (controls == null)
				musicControls.setVisibility(View.GONE);
		}

		final Radio242009 activity = this;

		// The activity handles play, pause and stop taps itself through onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(activity);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(activity);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(activity);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// The RecyclerView's size does not depend on its adapter contents, which lets it skip
		// re-measuring when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(activity);

		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per activity instance.
		if (appNameResId == -1)
			appNameResId = ColorHelper.getThemeIndex(activity);

		boolean gettingTrackInfo = false;
		// A saved Bundle means the activity is being recreated; the track info state, title,
		// refresh flags and expandability are restored from it.
		if (savedInstanceState != null)
		{
			// gettingTrackInfo becomes true when the info dialog was showing or a lookup was still
			// pending, which makes the playlist load below use a max age of 0.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		// Intent arguments:
		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra is honoured only on a fresh launch so recreation does not
			// restart the track.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example a fresh launch from the launcher gives true, a recreation or a notification
		// launch gives false.
		autoPlay = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, its broadcast will deliver the list, so nothing is
		// started here.
		if (!Radio242009_PlaylistManager.isLoading(this))
		{
			// This will quickly tell us whether we have any expandable tracks
			playlistExpandable =
					Playlist.isExpandable(
							activity,
							R.array.Radio242009_track_types,
							R.array.Radio242009_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours; it is replaced by 0 when track info is showing or
				// being fetched.
				long maxPlaylistAge = 0;
				if (!showingTrackInfo && !gettingTrackInfo)
					maxPlaylistAge = 86400000L;
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				// Lists without expandable tracks are built directly from the four resource arrays
				// with repeat OFF and no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
				builder.name = "Radio242009/radio_playlist_26";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(activity,
						R.array.Radio242009_track_files,
						R.array.Radio242009_track_titles,
						R.array.Radio242009_track_descriptions,
						R.array.Radio242009_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playbackOrder = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = activity.getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// During a load only a fresh start recomputes expandability; a recreation keeps the
			// restored values.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(
								activity,
								R.array.Radio242009_track_types,
								R.array.Radio242009_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The refresh animation resumes if an expansion started earlier is still running.
			if (Radio242009_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// getDefaultDisplay may return null, in which case rotation stays -1.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Apply the colors derived from the toolbar theme
		applyColors(-1);

	}  // onCreate

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Collapses the refresh action view and drops any deferred start request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Without a menu item yet, the request is stored and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Reschedules itself every 1000 ms while the service reports playing, updating the seek bar
	 * when present and the time text; it stops rescheduling once playback is not playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);  // every second
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
						setTimeText(TimeFormatter.format(seekPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);  // every second
				}
			}
		}
	};

	/**
	 * Saves the current playlist to Radio242009_playlist.json; the manager reads the list from
	 * setLoadedPlaylist, so that call must come before the SAVE request.
	 */
	private void savePlaylist()
	{
		final Radio242009 activity = this;
		Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.action.SAVE",
				null, this, Radio242009_PlaylistManager.class);
		saveIntent.putExtra(
				"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
				"Radio242009_playlist.json");
		// Registering the list first is what makes the SAVE request write this list.
		Radio242009_PlaylistManager.setLoadedPlaylist(playlist);
		activity.startService(saveIntent);
	}

	/**
	 * Receives the bound AudioService and reconciles its playlist with this one before deciding on
	 * automatic playback.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder exposes the service through serviceRef, whose get() supplies the instance
			// used from here on.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// Paused playback of this list resumes the blinking time display right after binding.
			if (audioService != null && isPlaylistActive())
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkController != null)
						blinkController.start();
				}

			if (playlist == null || audioService == null)
				return;

			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without a list, or with an empty one, gets this screen's list.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(servicePlaylist))
			{
				// When the lists are the same, the service's instance is adopted so both sides
				// share one current index and state, and the adapter is switched to it.
				playlist = servicePlaylist;
				audioService.playerType = 3;

				audioService.setAutoPlay(false);

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}

			// Computed after the lists are reconciled; for example a stopped service gives true
			// and one paused on this same list gives false.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
			// A requested row takes precedence over autoPlay, and both are cleared whether or not
			// playback started.
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlay = false;
			}
			else if (autoPlay)
			{
				if (canAutoPlay) playTrack(0);
				autoPlay = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Controls connection to the AudioCacheService
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			// Selects the shared audio_cache.dat store and merges this screen's
			// Radio242009_cache.dat into it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio242009_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// Dropping metadataLoader on disconnect means it is rebuilt before any later use.
			metadataLoader = null;
		}
	};

	/**
	 * Refreshes the title, time, progress timer and buttons from the service, but only when the
	 * service is bound and holds this list.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.isActive())
			{
				// The title is fetched from the service only when no title view is cached, which
				// playTrack and onStop arrange by nulling it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				// The first progress tick runs one second later and then keeps rescheduling itself
				// while playing.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
			else
			{
				setTimeText("0:00");
			}
			// The buttons follow isPlaying whether or not the service is active.
			updateControls(audioService.isPlaying());
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * True only when a service is bound, this screen has a playlist, and the service's list
	 * isSameAs it.
	 */
	private boolean isPlaylistActive()
	{
		boolean isCurrent =
				audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist());
		return isCurrent;
	}  // isPlaylistActive

	/**
	 * From API 23 writing system settings needs the user's explicit grant, checked with
	 * Settings.System.canWrite; older versions always report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Checks whether we have permission to write to external storage and does so if we have permission
	 *
	 * @param permissionType    context menu group of the sound type
	 * @param permissionItem	Index
	 */
	private void checkPermissionAndSet(int permissionType, int permissionItem)
	{
		// The pending fields are set first because the grant arrives asynchronously through
		// onRequestPermissionsResult or the dialog listeners.
		pendingType = permissionType;
		pendingItem = permissionItem;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the rationale is due, the user is asked first; OK requests the permission and
			// Cancel or dismissal drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio242009.this,
												new String[]{
														"android.permission.WRITE_EXTERNAL_STORAGE"
												},
												pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingItem = -1;
							}
						});
			}
			else
			{
				// permissionType doubles as the request code, so onRequestPermissionsResult's
				// cases 1, 2 and 3 match the ringtone, notification and alarm groups.
				ActivityCompat.requestPermissions(this,
						new String[]{
								"android.permission.WRITE_EXTERNAL_STORAGE"
						},
						permissionType);
			}
		}
		else
		{
			// With the permission already held the sound is applied at once and the pending action
			// is cleared.
			switch (permissionType)
			{
				case 1:
					applySound(permissionItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applySound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applySound(permissionItem, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingItem = -1;
		}
	}

	/**
	 * Asks the user to grant permission to modify system settings
	 *
	 * @param permissionType    context menu group of the sound type
	 * @param permissionItem	Index
	 */
	private void requestWriteSettings(int permissionType, int permissionItem)
	{
		// The pending action is resumed by onActivityResult with request code 50 once the user
		// returns from the settings screen.
		pendingType = permissionType;
		pendingItem = permissionItem;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The system screen is opened for this app's package and returns
								// to onActivityResult with request code 50.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingItem = -1;
					}
				});
	}

	/**
	 * Shows a confirm dialog
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the which argument;
		// cancelling goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}  // showConfirmDialog

	/**
	 * Request codes 1 to 3 are the context-menu groups passed as request codes by
	 * checkPermissionAndSet; the sound is applied only when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				{
					// An empty grantResults array, which can come from an interrupted request,
					// counts as a denial.
					if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						applySound(pendingItem, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				{
					if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						applySound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				{
					if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						applySound(pendingItem, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, granted or not, including codes passed
		// to super.
		pendingType = -1;
		pendingItem = -1;
	}

	/**
	 * Ignores null or empty messages and reuses one Toast instance.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created with an empty text and filled by setText on each call.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Handles the music control buttons; play, pause and stop go to the service as start intents,
	 * while previous and next act on the service only when it plays this list.
	 */
	@Override
	public void onClick(View v)
	{
		String text;
		int index;
		if (v == null)
			return;
		switch (v.getId())
		{
			case R.id.play:
				// Tapping play also hands this list to the service, so the button restarts
				// playback from this screen's current index.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// A missing playlist sends index 0.
					index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
					intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// When the service plays a different list, previous and next only move this list's
			// current index and redraw the rows, and without a list an error toast is shown.
			case R.id.prev:
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					text = getString(R.string.error_no_playlist);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					text = getString(R.string.error_no_playlist);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE based on the current order and announces the
			// result.
			case R.id.indicator_shuffle:
				{
					Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
					if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
						setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
			// starts from OFF.
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (repeatMode)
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
				break;
		}  // switch
	}  // onClick

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, share is forced onto the toolbar with its own icon; otherwise it is removed
		// from the menu.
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

		// Keeping the refresh item also replays a progress request made before the menu existed.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles the options menu; items marked handled return true, and the rest fall through to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.PlaybackOrder playbackOrder;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:

				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The shared text prefers the service's now-playing text plus the uri of a remote
			// current item, then a description of this list's current item, and finally the app
			// name.
			case R.id.share:
				{
					String trackName = "";
					if (audioService != null && audioService.isActive())
					{
						String nowPlaying = audioService.getNowPlayingText();
						// A now-playing text equal to the no_track message is not shared.
						if (nowPlaying != null && nowPlaying.length() > 0 &&
								!nowPlaying.equals(getString(R.string.no_track)))
							trackName = getString(R.string.listening_to, nowPlaying);
						AudioItem currentItem = audioService.getCurrentItem();
						// Remote tracks append their uri, separated by a space when a name is
						// already present.
						if (currentItem != null && currentItem.isRemote())
						{
							if (trackName.length() > 0)
								trackName += " ";
							trackName += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						trackName = describeItem(playlist.getCurrentItem());
					}

					// An empty result falls back to the listening_to text with the app name.
					if (trackName.length() == 0)
						trackName = getString(R.string.listening_to,
								ColorHelper.getAppName(this, appNameResId));

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
					startActivity(shareIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle and repeat items below change the mode without a toast; the shuffle
			// items leave handled false, so super also sees them.
			case R.id.shuffle_mode_on:
				playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
				setPlaybackOrder(playbackOrder, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				setPlaybackOrder(playbackOrder, null);
				handled = false;
				break;

			// Repeat items act only when a playlist exists; otherwise handled stays false and
			// super gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

		}  // switch

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Formats an item for sharing as the title plus any album, artist and year in parentheses,
	 * then the uri for remote items, all wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String itemText = "";
		if (item != null)
		{
			String title = item.title;
			// A track without a title is described by its uri alone.
			if (title == null || title.length() == 0)
			{
				String source = item.uri;
				if (source != null && source.length() > 0)
					itemText = item.uri;
			}
			else
			{
				String details = "";
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Present details are joined with ", "; for example title "Song", album "A" and
				// year "1999" give "Song (A, 1999)", and only artist "B" gives "Song (B)".
				if (haveAlbum || haveArtist || haveYear)
				{
					details += " (";
					if (haveAlbum)
					{
						details += album;
						if (haveArtist)
							details += ", " + artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveArtist)
					{
						details += artist;
						if (haveYear)
							details += ", " + year;
					}
					else if (haveYear)
						details += year;
					details += ")";
				}
				itemText = title + details;
				// Remote items add their uri after the title, separated by a space.
				if (item.isRemote())
					itemText += (itemText.length() > 0 ? " " : "") + item.uri;
			}
		}
		// The text is wrapped in listening_to even when it is empty.
		itemText = getString(R.string.listening_to, itemText);
		return itemText;
	}

	/**
	 * Runs the action chosen from a row's context menu: the group id picks the action and the item
	 * id is the row index set by onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items with no id are not this screen's row actions and go to super.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 control downloads
		// and playback of the row.
		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId)
		{
			case 1:  // ringtone

				if (!canSetRingtone)
					break;
				// Without the write-settings grant the user is first sent to the system screen;
				// the pending action then resumes through onActivityResult.
				if (canWriteSettings())
					checkPermissionAndSet(1, index);
				else
					requestWriteSettings(1, index);
				break;

			case 2:  // notification sound

				if (!canSetNotification)
					break;
				if (canWriteSettings())
					checkPermissionAndSet(2, index);
				else
					requestWriteSettings(2, index);
				break;

			case 3:  // alarm sound

				if (!canSetAlarm)
					break;
				if (canWriteSettings())
					checkPermissionAndSet(3, index);
				else
					requestWriteSettings(3, index);
				break;

			// Storing the item and showing progress dialog 3 starts the lookup inside
			// onPrepareDialog.
			case 6:  // track info

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(index);
					if (currentItem != null)
					{
						trackInfoItem = currentItem;
						showDialog(3);  // progress dialog
					}
				}
				break;

			// Shares the chosen row's description rather than the playing track.
			case 4:  // share

				if (!canShare)
					break;

				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null)
					{
						String trackName = describeItem(shareItem);

						if (trackName.length() == 0)
						{
							trackName =
									getString(R.string.listening_to,
											ColorHelper.getAppName(this, appNameResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackName);
					}
					else
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
				break;

			// Downloads a remote, non-live track and asks the cache to start playback when done
			// through a PendingIntent for the service's PLAY action.
			case 11:  // download and play when done

				if (playlist != null)
				{
					AudioItem dlItem = playlist.getItem(index);
					if (dlItem != null && dlItem.isRemote() && !dlItem.type.isLiveStream())
					{
						String uri = dlItem.uri;
						boolean force = false;
						boolean autoPlay = true;

						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so separate requests are not merged into one PendingIntent.
						int playlistTrack = RequestCodes.next();
						Intent autoplayIntent =
								new Intent(
										"com.LorbeTix.MusicSince50.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						autoplayIntent.putExtra(
								"com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
						autoplayIntent.putExtra(
								"com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
						if (playlist != null)
							autoplayIntent.putExtra(
									"com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", playlist.id);
						autoplayIntent.putExtra(
								"com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
								Radio242009_PlaylistManager.getActionPrefix());
						String title = dlItem.title;
						if (title != null && !title.isEmpty())
						{
							autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
						}
						// A PendingIntent for loading the playlist file travels with the play
						// request under PLAYLIST_LOAD_INTENT.
						Intent loadIntent = Radio242009_PlaylistManager.createLoadIntent(
								this, "Radio242009_playlist.json");
						autoplayIntent
								.putExtra(
										"com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayPendingIntent =
								PendingIntent.getService(this, playlistTrack, autoplayIntent, 0);
						if (autoplayPendingIntent != null)
						{
							// Without a bound cache service the request goes as a DOWNLOAD start
							// intent; otherwise it calls the service directly.
							if (cacheService == null)
							{
								Intent cacheIntent =
										new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"com.LorbeTix.MusicSince50.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", autoPlay);
								cacheIntent.putExtra(
										"com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(cacheIntent);
							}
							else
							{
								cacheService.downloadItem(uri, force, autoPlay, autoplayPendingIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							String error =
									getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download of a remote, non-live track, by intent or by direct call depending on
			// whether the cache service is bound.
			case 12:  // download

				if (playlist != null)
				{
					AudioItem dlItem = playlist.getItem(index);
					if (dlItem != null && dlItem.isRemote() && !dlItem.type.isLiveStream())
					{
						String uri = dlItem.uri;
						boolean force = false;
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"com.LorbeTix.MusicSince50.extra.FROM_URI", uri);
							cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", force);
							startService(cacheIntent);
						}
						else
						{
							cacheService.download(uri);
						}
					}
				}
				break;

			// Cancelling a download needs the bound cache service; without it the request is
			// dropped.
			case 13:  // cancel download

				if (playlist != null && cacheService != null)
				{
					AudioItem dlItem = playlist.getItem(index);
					if (dlItem != null)
						cacheService.cancelDownload(dlItem.uri);
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:  // play
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when the row is the current track of the list the service
			// plays.
			case 16:  // pause

				if (audioService != null && playlist != null)
				{
					// Example: with the service on this list at index 3, pausing row 3 sends the
					// pause action and pausing row 5 does nothing.
					boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (canPause)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(),
								null, Radio242009.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:  // stop

				if (audioService != null && playlist != null)
				{
					boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (canStop)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(),
								null, Radio242009.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the playing row, playback seeks to 0 and the cached size is reset; for any other
			// row only the cached size is reset, and only with a bound cache service.
			case 18:  // seek to start

				if (audioService != null && playlist != null)
				{
					boolean canSeekToStart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					RecyclerView.Adapter adapter;
					if (canSeekToStart)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The cache size reset happens only when the cache service is bound.
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getUri(index), 0);
						adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(index), 0);
						adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the row's cached download, by intent or by direct call depending on whether
			// the cache service is bound.
			case 19:  // delete download

				if (playlist != null)
				{
					AudioItem dlItem = playlist.getItem(index);
					if (dlItem != null)
					{
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra(
									"com.LorbeTix.MusicSince50.extra.FROM_URI", dlItem.uri);
							startService(cacheIntent);
						}
						else
						{
							cacheService.deleteItem(dlItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);

		}  // switch groupId

		return true;

	}  // onContextItemSelected

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Saves the track info state, the refresh flags and the title so onCreate can rebuild the
	 * dialogs and controls after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// A pending lookup is saved only when one exists, and onCreate treats its presence as a
		// lookup to resume.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog is showing; otherwise the key is
		// left out and onCreate falls back to 0.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is handing over a non-configuration instance; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the player type, binds the audio service if no bind is active or pending, registers
	 * the three receivers once each, then refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 3 and binds with BIND_AUTO_CREATE, which creates
		// the service if it is not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.LorbeTix.MusicSince50.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(
					"com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
			bindService(
					startIntent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver listens in the default category, and onStop unregisters it before nulling
		// the field.
		if (audioReceiver == null)
		{
			IntentFilter audio_filter =
					new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			audio_filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audio_filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			audio_filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			audio_filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			audio_filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audio_filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtone_filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			ringtone_filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			ringtone_filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtone_filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlist_filter = new IntentFilter(
					"com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlist_filter.addAction("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlist_filter
					.addAction("com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlist_filter.addAction(
					"com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlist_filter.addAction(
					"com.LorbeTix.MusicSince50.Radio242009.PlaylistManager.broadcast.ERROR");
			playlist_filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlist_filter);
		}

		// The controls only change here when the service is already bound and holds this list;
		// otherwise onServiceConnected refreshes them.
		updatePlaybackUi();
	}  // onStart

	@Override
	public void onResume()
	{
		super.onResume();
	}  // onResume

	/**
	 * The list position is saved every time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}  // onPause

	/**
	 * On return to an expandable list, a list the manager last left expanded is expanded again and
	 * a saved one is reloaded with a max age of 86,400,000 ms (24 hours).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// Other statuses leave the current list untouched.
			PlaylistStatus playlistStatus = Radio242009_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxPlaylistAge = 86400000L;
				loadPlaylist(maxPlaylistAge);
			}
		}
	}  // onRestart

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync task,
	 * unbinds, unregisters every receiver and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Fixed-resource lists are rebuilt in onCreate, so only expandable lists are written back.
		if (playlistExpandable && !Radio242009_PlaylistManager.isSaving(Radio242009.this))
		{
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bind flags are cleared so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes the next update look them up again, after the activity may
		// have been recreated.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}  // onStop

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's own preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// No fully visible row gives -1, which is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The player state is stored by enum name and the current track by index,
						// which can be -1.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to row 0 when none was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Cancels any running lookup and drops the item and service references before the activity
	 * goes away.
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
	 * Brings the cache states of the playlist's tracks in line with the files on disk
	 * and with the current playback state
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio242009 activity;

		/**
		 * Walks every track and reconciles its cache entry: pinned entries whose file is gone are
		 * unpinned, downloaded entries are pinned or reset to NONE depending on the file, queued
		 * remote non-live tracks are downloaded when allowed, and play states are moved to the
		 * service's state. It returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Nothing is done without a playlist and a bound cache service.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// Play states are only trusted for the list the service is playing.
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For any other list an empty item is used, so no track counts as current.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentTrack = track.matches(currentItem);
							// Tracks without a cache entry skip the file checks but can still get
							// the current track's play state below.
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned entry stays pinned only while storage is mounted and
								// its file exists; otherwise the flag is cleared.
								if (cacheItem.pinned)
								{
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								// The state is read from the entry fetched before any status
								// update in this pass.
								CacheItem.CacheState state = cacheItem.state;
								// A playing or streaming entry that is no longer the current track
								// of the active list is set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isRemote() && !track.type.isLiveStream())
										activity.cacheService.download(track.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentList || !isCurrentTrack))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves its state alone.
							if (isCurrentList && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only pinned and downloaded entries are reconciled,
					// and continue skips entries that need no change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Example: a pinned entry whose file still exists is skipped; once
								// storage is unmounted it is unpinned and counts as a change.
								if (cacheItem.pinned)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									// Entries in any state other than DOWNLOADED are skipped here.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemFlag(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rows are redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The result is the Boolean from doInBackground, so a changed pass with a RecyclerView
			// present triggers notifyDataSetChanged.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}  // CacheSyncTask

}  // Radio242009
