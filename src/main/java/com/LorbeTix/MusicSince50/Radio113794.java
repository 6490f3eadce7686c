/*
 * Runs one audio screen that lists a playlist in a RecyclerView, drives playback by sending
 * Intents to AudioService, and uses AudioCacheService for downloads, directly while connected or
 * by Intent otherwise. A playlist that cannot be expanded is built at once from resource arrays.
 * An expandable one is loaded, expanded and saved by Radio113794_PlaylistManager, and the results
 * come back as local broadcasts handled by PlaylistManagerReceiver. Playback state comes back
 * through AudioServiceReceiver, which acts only while the bound service is playing this screen's
 * playlist. onStart binds the service and registers the receivers, and onStop undoes both.
 * Track-info lookups and the permission steps for setting a sound keep their in-progress state in
 * fields (pendingItem, pendingPermissionType and pendingPermissionIndex), so the dialogs and
 * system screens in between can hand the work back.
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
import android.graphics.Bitmap;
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
 * Implements the adapter's click and context-menu interfaces so playlist rows call back here, and
 * acts as the click listener for the transport buttons and indicators.
 */
public class Radio113794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
	/**
	 * IDs for managed dialogs: showDialog creates each through onCreateDialog and refills it in
	 * onPrepareDialog every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Values 1 to 3 are used both as pendingPermissionType and as the request code passed to
	 * requestPermissions, so onRequestPermissionsResult can tell which sound type to set.
	 * REQUEST_WRITE_SETTINGS is the activity-result code for the system write-settings screen.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group IDs select the action, and each item ID carries the playlist index of the
	 * row it was opened on. onContextItemSelected reads both.
	 */
	private static final int MENU_SET_AS_RINGTONE = 1;
	private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;

	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
	 * hands the service a playlist or a start Intent.
	 */
	private static final int PLAYER_TYPE = 3;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved. onCreate fills it from ColorHelper only when it is still -1, and
	 * it is later used to look up the app name for share text.
	 */
	int colorIndex = -1;

	private Toast statusToast = null;

	/**
	 * Starting tint values. applyThemeColor replaces them in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * audioBound becomes true in onServiceConnected. bindRequested stops onStart from binding a
	 * second time while a bind is still pending. onStop resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm items, and
	 * the matching handlers in onContextItemSelected do nothing. Share is gated the same way by
	 * shareAllowed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareOption = true;
	/**
	 * Created when the activity is constructed, so posted work runs on the main thread. It is used
	 * to remove dialogs and show track info from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index from the launching Intent's AutoPlayTrack extra, or -1 for none. It is read only
	 * on a fresh launch and cleared after the first attempt to use it.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	/**
	 * Sound type and track index held while a permission dialog or the settings screen is open.
	 * Both are -1 when nothing is pending, and each way out of the flow resets them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Asks to start track 0 once both the playlist and the service are ready. It is set only on a
	 * fresh launch that did not come from a notification, and onServiceConnected or
	 * refreshPlaylistView clears it, whichever runs first.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * refreshItem is null whenever the menu has no refresh item or has not been created yet.
	 * startProgressWhenReady then remembers that the spinner should start once the menu exists.
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be on screen. It is saved with the instance
	 * state so the dialog's contents can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Whether the track list must be expanded by the playlist manager instead of built from
	 * resources. It decides whether onRestart reloads and whether onStop saves the playlist file.
	 */
	private boolean playlistExpandable;

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Any running instance is cancelled in onStop.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. They are filled by the lookup callbacks, rendered by
	 * onPrepareDialog and saved in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is parcelled into the saved state, so a lookup that was
	 * in progress is started again after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Address of the last live stream whose info lookup failed with code -3 or -1.
	 * differsFromLastBad skips a new lookup for that same address. It is saved under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	private AudioService audioService;
	/**
	 * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
	 * and the Stopped handling compares it with the no-track string.
	 */
	private String statusText;
	/**
	 * Each tick flips the time label between visible and invisible. It is started when playback is
	 * paused and stopped on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
		@Override
		public final void run()
			{
			if (currentTimeView != null)
				{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
				}
			}
		});
	private boolean blinkVisible = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last toolbar colour from onToolbarSwatchReady, also painted onto the controls bar.
	 */
	private int toolbarColor;

	private ServiceConnection audioConnection = new ServiceConnection()
		{
		// Runs after bindService succeeds, either from onStart or from playTrack.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
			{
			// audioBound is set to true even if this yields null, so later code still checks
			// audioService for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			syncPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();

			// Reconciles the two playlists. If the service already holds a non-empty playlist of
			// the same group, this screen adopts the service's instance so both share one current
			// index and player state. If the service holds nothing or an empty list, it is given
			// this screen's playlist. A non-empty playlist of another group is left in place.
			if (playlist != null && audioService != null)
				{
				Playlist aps = audioService.getPlaylist();
				if (aps != null && aps.size() != 0)
					{
					if (playlist.isSameAs(aps))
						{
						playlist = aps;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapt != null) adapt.setPlaylist(aps);
						}//end if
					}//end if
				else
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					}//end else

				// Auto-play never interrupts other audio: it starts only when the service is
				// stopped, or paused on a different playlist. For example, a service paused on
				// this same playlist keeps its position.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(aps));
				// An explicit AutoPlayTrack index wins over the plain auto-play flag. Both are
				// cleared even when playback could not start, so a later reconnect does not try
				// again.
				if (autoPlayTrack >= 0)
					{
					if (canStart) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					}//end if
				else if (autoPlayPending)
					{
					if (canStart) playTrack(0);
					autoPlayPending = false;
					}//end if
				}//end if
			}//end onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
			{ audioBound = false; }
		};

	/**
	 * Once connected, the cache service is pointed at the shared cache file, and the entries from
	 * this screen's own cache file are merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
			{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio113794_cache.dat");
			}//end onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
			{
			cacheBound = false;
			playlistLoader = null;
			}//end onServiceDisconnected
		};

	/**
	 * Negative indexes, which the adapter may report for a tap on no valid row, are ignored.
	 */
	@Override
	public final void onItemClick(int track)
		{
		if (track < 0)
			return;

		playTrack(track);
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
		}//end onItemClick

	/**
	 * Builds the row menu. The group ID is the action and the item ID is the row index. The
	 * track-info item is added only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu m, int mt)
		{
		if (playlist == null || !playlist.isValidIndex(mt)) return;
		AudioItem item = playlist.getItem(mt);

		if (item != null)
			{
			m.setHeaderTitle(item.title);
			m.add(MENU_CONTEXT_TRACK_INFO, mt, 0, R.string.audio_context_menu_track_info);
			}
		else m.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone choice also needs telephony hardware. hasPhone counts a missing
		// TelephonyManager as having a phone.
		if (ringtoneAllowed && hasPhone()) m.add(MENU_SET_AS_RINGTONE, mt, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) m.add(MENU_SET_AS_NOTIFICATION_SOUND, mt, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) m.add(MENU_SET_AS_ALARM_SOUND, mt, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) m.add(MENU_CONTEXT_SHARE, mt, 0, R.string.audio_context_menu_share);
		}//end onCreateItemContextMenu

	@Override
	protected String getActivityTitleForAnalytics()
		{ return getString(R.string.Radio113794_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics()
		{ return "Radio"; }

	@Override
	protected boolean getHandleCustomWindowColor()
		{ return false; }

	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}//end getParentClassNamesArray

	@Override
	protected boolean isDetailActivity()
		{ return false; }

	@Override
	protected boolean isParentReachable()
		{ return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled()
		{ return true; }

	/**
	 * On return from the write-settings screen, the request that was interrupted is retried if
	 * writing is now allowed. Otherwise it is dropped by clearing the pending type and index.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		switch (requestCode)
			{
			case REQUEST_WRITE_SETTINGS:
				{
				if (canWriteSettings())
					{
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
						requestSaveAsSound(pendingPermissionType, pendingPermissionIndex);
					}
				else
					{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					}//end else
				}//end case
			break;
			}//end switch

		super.onActivityResult(requestCode, resultCode, data);
		}//end onActivityResult

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}//end onBackPressed

	/**
	 * Routes transport buttons and mode indicators. Play, pause and stop work only while the
	 * service is bound, and otherwise the tap is ignored.
	 */
	@Override
	public void onClick(View srcView)
		{
		if (srcView == null) return;
		String eventName, activityName;
		Intent startIntent = null;

		switch (srcView.getId())
			{
			case R.id.play:
				{
				// The service is handed this playlist before the play Intent so the index in
				// TRACK_INDEX refers to the right list. A null playlist sends index 0.
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE);
					}//end if

				if (startIntent != null)
					{
					startService(startIntent);

					eventName = getEventName();
					activityName = getActivityTitleForAnalytics();
					}//end if
				}//end case
			break;

			case R.id.pause:
				{
				if (audioService != null)
					{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}//end if
				}//end case
			break;

			case R.id.stop:
				{
				if (audioService != null)
					{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}//end if
				}//end case
			break;

			case R.id.prev:
				{
				// When the service is playing this playlist it moves the track itself. Otherwise
				// only the local cursor moves and the list is redrawn to show the new current row.
				if (isPlayingThisPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
					{
					playlist.previous();

					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null) adapt.notifyDataSetChanged();
					}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}//end case
			break;

			case R.id.next:
				{
				if (isPlayingThisPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
					{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if (adapt != null) adapt.notifyDataSetChanged();
					}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}//end case
			break;

			case R.id.indicator_shuffle:
				{
				// Toggles between the two orders, and the new state is announced in a toast.
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}//end case
			break;

			case R.id.indicator_repeat:
				{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
				// null mode counts as OFF, so the first tap then sets ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
					{
					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
					}//end switch
				}//end case
			break;
			}//end switch
		}//end onClick

	/**
	 * Item ID -1 means the item was not built with a row index, so the superclass handles it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info is handled before the switch: showing the progress dialog makes
		// onPrepareDialog start the lookup for pendingItem.
		if (groupId == MENU_CONTEXT_TRACK_INFO)
			{
			if (playlist != null)
				{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
					{
					pendingItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
					}//end if
				}//end if
			return true;
			}//end if

		boolean trackEvent = false;

		switch (groupId)
			{
			case MENU_SET_AS_RINGTONE:
				{
				if (ringtoneAllowed)
					{
					// Write-settings access is checked first. When it is missing, the settings
					// screen is opened and onActivityResult resumes with the saved type and index.
					if (canWriteSettings()) requestSaveAsSound(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
					else requestWriteSettings(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
					}//end if
				}//end case
			break;

			case MENU_SET_AS_NOTIFICATION_SOUND:
				{
				if (notificationAllowed)
					{
					if (canWriteSettings()) requestSaveAsSound(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemId);
					else requestWriteSettings(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemId);
					}//end if
				}//end case
			break;

			case MENU_SET_AS_ALARM_SOUND:
				{
				if (alarmAllowed)
					{
					if (canWriteSettings()) requestSaveAsSound(REQUEST_WRITE_PERMISSION_ALARM, itemId);
					else requestWriteSettings(REQUEST_WRITE_PERMISSION_ALARM, itemId);
					}//end if
				}//end case
			break;

			case MENU_CONTEXT_SHARE:
				{
				if (shareAllowed)
					{
					Intent share = null;
					if (playlist != null)
						{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
							{
							String shareText = buildNowPlayingText(selected);
							// If the built text is empty, a generic message naming the app is
							// shared.
							if (shareText.length() == 0) shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, colorIndex));

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);
							}//end if
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}//end if
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (share != null) startActivity(share);
					}//end if
				}//end case
			break;

			case 11: // download the track, then play it
				{
				if (playlist != null)
					{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
						{
						// Each PendingIntent gets a new request code from RequestCodes, so
						// separate downloads do not reuse one PendingIntent, because PendingIntent
						// matching ignores extras.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = selected.title;

						Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE);
						if (list != null) playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113794_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);

						// Lets the audio service reload the playlist if needed.
						Intent loadIntent = Radio113794_PlaylistManager.createLoadIntent(this, "Radio113794_playlist.json");
						// The load Intent is wrapped in its own PendingIntent with a separate
						// request code, so the service can reload this playlist file when the
						// download finishes.
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
							{
							// A connected cache service is called directly. Otherwise the same
							// request goes out as a DOWNLOAD Intent with the autoplay extras,
							// which starts the service.
							if (cacheService != null)
								{
								cacheService.downloadItem(selected.uri, false, true, autoplayIntent);
								}//end if
							else
								{
								Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
								}//end else

							trackEvent = true;
							}//end if
						else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}//end if
					}//end if
				}//end case
			break;

			case 12: // download the track
				{
				if (playlist != null)
					{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
						{
						if (cacheService == null)
							{
							Intent downloadIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
							startService(downloadIntent);
							}//end if
						else cacheService.download(selected.uri);
						}//end if
					}//end if
				}//end case
			break;

			case 13: // cancel the download
				{
				if (playlist != null && cacheService != null)
					{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) cacheService.cancelDownload(selected.uri);
					}//end if
				}//end case
			break;

			case 14:
			case 15: // play the track
				{
				playTrack(itemId);
				trackEvent = true;
				}//end case
			break;

			case 16: // pause the current track
				{
				// Pause applies only when the row is the current track of the playlist the service
				// is playing. Other rows do nothing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}//end if
				}//end case
			break;

			case 17: // stop the current track
				{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}//end if
				}//end case
			break;

			case 18: // rewind the track to the start
				{
				if (audioService != null && playlist != null)
					{
					boolean changed = false;
					// When the row is the current track, playback seeks to 0. In every case where
					// the cache service is connected, the cached size for the row's URI is set to
					// 0. The list is redrawn only if one of these happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
						}//end if
					else if (cacheService != null)
						{
						cacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
						}//end else if

					if (changed)
						{
						RecyclerView.Adapter adapt = recyclerView.getAdapter();
						if (adapt != null) adapt.notifyDataSetChanged();
						}//end if
					}//end if
				}//end case
			break;

			case 19: // delete the cached copy
				{
				if (playlist != null)
					{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
						{
						if (cacheService == null)
							{
							Intent deleteIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
							}//end if
						else cacheService.deleteItem(selected.uri);
						}//end if
					}//end if
				}//end case
			break;

			default: return super.onContextItemSelected(item);
			}//end switch

		// Set only by the download-and-play and play actions.
		if (trackEvent)
			{
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			}//end if

		return true;
		}//end onContextItemSelected

	/**
	 * Builds the screen: inflates the controls, restores the saved fields, then obtains the
	 * playlist by starting a load, building it from resources, or waiting for a manager that is
	 * already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio113794_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
			{
			// With the inflated ID set to NO_ID, the inflated root keeps the ID from the
			// radio_controls layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) stub.setVisibility(View.GONE);
			}//end if

		// Each button is looked up only if not already held, and listens through this activity's
		// onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (colorIndex == -1) colorIndex = ColorHelper.getThemeIndex(this);

		// Restores the track-info and menu state. fromLastBad records that a lookup was in
		// progress, which changes the load age below.
		boolean fromLastBad = false;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			fromLastBad = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}//end if

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
			{
			// Auto-play is read only on a fresh launch, so a rotation does not restart a track.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			}//end if
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the saved playlist file is loaded with a maximum age of one
		// day (24 × 60 × 60 × 1000 = 86,400,000 ms). The age is 0 when the track-info dialog was
		// showing or a lookup was pending.
		if (!Radio113794_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113794_track_types, R.array.Radio113794_track_files);
			if (playlistExpandable)
				{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !fromLastBad ? 24 * 60 * 60 * 1000 : 0);
				}//end if
			else
				{
				// A list that cannot be expanded is built synchronously from the four resource
				// arrays, with repeat off and the current playback order, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio113794/radio_playlist_21";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio113794_track_files,
						R.array.Radio113794_track_titles, R.array.Radio113794_track_descriptions,
						R.array.Radio113794_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playbackOrder = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
				}//end else
			}//end if
		else
			{
			// The manager is already working, so its result arrives later through
			// PlaylistManagerReceiver. The flags are recomputed only on a fresh launch, because
			// restored values are kept otherwise. The spinner starts only while expanding.
			if (savedInstanceState == null)
				{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio113794_track_types, R.array.Radio113794_track_files);
				}//end if
			if (Radio113794_PlaylistManager.isExpanding(this)) startRefreshAnimation();
			}//end else

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) lastRotation = display.getRotation();

		// -1 makes applyThemeColor take the colour from the toolbar theme.
		applyThemeColor(-1);
		}//end onCreate

	/**
	 * The track-info dialog is inflated once and its view is kept in trackInfoView, so
	 * onPrepareDialog can fill it each time. Both OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dlg;
		switch (id)
			{
			case DIALOG_TRACK_INFO:
				{
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(textEntryView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
					@Override
					public final void onClick(DialogInterface dialog, int whichButton)
						{ showingTrackInfo = false; }
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
						});
				dlg = alert.create();
				}//end case
			break;

			case DIALOG_GETTING_TRACK_INFO:
				{
				ProgressDialog progress = new ProgressDialog(this);
				dlg = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public final void onCancel(DialogInterface dialog)
						{
						// Cancelling the progress dialog stops the running lookup and drops the
						// dialog, so the next request builds a new one.
						if (infoTask != null)
							{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							}//end if
						}//end onCancel
					});
				}//end case
			break;

			default: dlg = super.onCreateDialog(id);
			}//end switch

		return dlg;
		}//end onCreateDialog

	/**
	 * Share is forced onto the action bar. The refresh item is kept only when needRefreshAction is
	 * set, and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareOption)
			{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
					{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
					}//end if
				}//end if
			}//end if
		else menu.removeItem(R.id.share);

		if (needRefreshAction)
			{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
			}//end if
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}//end else

		return super.onCreateOptionsMenu(mi, menu, false);
		}//end onCreateOptionsMenu

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}//end onDelayedAdLoad

	/**
	 * The lookup is cancelled so its callback has no task to report to.
	 */
	@Override
	public void onDestroy()
		{
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}//end if

		pendingItem = null;
		audioService = null;

		super.onDestroy();
		}//end onDestroy

	/**
	 * The shuffle and repeat items return handled = false, so the superclass also sees them. The
	 * repeat items do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = true;

		switch (item.getItemId())
			{
			case R.id.goto_current_track:
				{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}//end case
			break;

			case R.id.refresh:
				{
				// Save the list position and player state before rebuilding the playlist.
				saveListState();

				expandPlaylist();
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				}//end case
			break;

			case R.id.shuffle_mode_on:
				{
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				}//end case
			break;

			case R.id.shuffle_mode_off:
				{
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				}//end case
			break;

			case R.id.repeat_mode_single:
				{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				}//end case
			break;

			case R.id.repeat_mode_all:
				{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				}//end case
			break;

			case R.id.repeat_mode_off:
				{
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				}//end case
			break;

			case R.id.stop:
				{
				if (audioService != null)
					{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}//end if

				handled = true;
				}//end case
			break;

			case R.id.share:
				{
				// Let the user share the current track.
				String shareText = "";
				final String descText;

				// Prefers the service's live now-playing text, ignoring the no-track placeholder,
				// and appends the address of a remote item. Without an active service it falls
				// back to the local current item, and then to the app name.
				if (audioService != null && audioService.isActive())
					{
					descText = audioService.getNowPlayingText();
					if (descText != null && descText.length() > 0 && !descText.equals(getString(R.string.no_track)))
						{
						shareText = getString(R.string.listening_to, descText);
						}//end if

					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isRemote())
						{
						if (shareText.length() > 0) shareText += ' ';
						shareText += curItem.uri;
						}//end if
					}//end if
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
					}//end else if

				if (shareText.length() == 0) shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, colorIndex));

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(share);
				}//end case
			break;

			default: handled = false;
			}//end switch

		return handled || super.onOptionsItemSelected(item);
		}//end onOptionsItemSelected

	/**
	 * The list position is saved each time the screen loses focus, and refreshPlaylistView
	 * restores it.
	 */
	@Override
	public void onPause()
		{
		super.onPause();

		saveListState();

		retainingInstance = false;
		}//end onPause

	/**
	 * Runs on every showDialog. For track info, each section's heading, divider and text are shown
	 * only when its field is non-empty and hidden otherwise. For the progress dialog, the lookup
	 * for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		switch (id)
			{
			case DIALOG_TRACK_INFO:
				{
				if (showingTrackInfo && trackInfoView != null)
					{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						{
						// A missing or empty title shows the no-title placeholder instead of
						// leaving the label blank.
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}//end if

					View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
						if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
						if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
						if (trackTextView != null)
							{
							trackTextView.setText(trackInfoArtist);
							trackTextView.setVisibility(View.VISIBLE);
							}//end if
						}//end if
					else
						{
						if (trackHeading != null) trackHeading.setVisibility(View.GONE);
						if (trackLine != null) trackLine.setVisibility(View.GONE);
						if (trackTextView != null) trackTextView.setVisibility(View.GONE);
						}//end else

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
							{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
							}//end if
						}//end if
					else
						{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
						}//end else

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (textView != null)
							{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
							}//end if
						}//end if
					else
						{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
						}//end else

					View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
						if (scHeading != null) scHeading.setVisibility(View.VISIBLE);
						if (scLine != null) scLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
							{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
							}//end if
						}//end if
					else
						{
						if (scHeading != null) scHeading.setVisibility(View.GONE);
						if (scLine != null) scLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
						}//end else

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
						if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
						if (descLine != null) descLine.setVisibility(View.VISIBLE);
						if (descView != null)
							{
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);

							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null)
								{
								// The scroll is posted so it happens after the new text has been
								// laid out. Scrolling before layout would have nothing to scroll.
								scroller.post(new Runnable()
									{
									@Override
									public void run()
										{ scroller.scrollTo(0, trackInfoScrollY); }
									});
								}//end if
							}//end if
						}//end if
					else
						{
						if (descHeading != null) descHeading.setVisibility(View.GONE);
						if (descLine != null) descLine.setVisibility(View.GONE);
						if (descView != null) descView.setVisibility(View.GONE);
						}//end else
					}//end if
				}//end case
			break;

			case DIALOG_GETTING_TRACK_INFO:
				{
				final AudioItem item = pendingItem;
				if (item != null)
					{
					// Live streams are queried for stream metadata unless this same address failed
					// last time. In that case the dialog opens at once with the title and
					// description only.
					if (item.type.isLiveStream())
						{
						if (differsFromLastBad(item.uri))
							{
							pendingItem = item;
							final RemoteInfoTask.LoadCallback handler = new RemoteInfoTask.LoadCallback() {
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

							RemoteInfoTask task = new RemoteInfoTask(handler);
							infoTask = task;
							task.execute(new String[]{item.uri});
							}//end if
						else
							{
							showTrackInfo(item, StreamMetadata.empty());
							}//end else
						}//end if
					else
						{
						pendingItem = item;
						// Shared callback for asset and remote lookups. A null result leaves
						// artist, album and year empty, and the stream-statistics section is
						// always blanked.
						final TrackInfoCallback handler = new TrackInfoCallback() {
						    @Override
						    public void onTrackInfo(TrackInfo info) {
						        infoTask = null;
						        pendingItem = null;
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

						if (item.isAsset())
							{
							AssetInfoTask task = new AssetInfoTask(handler);
							infoTask = task;
							try
								{
								String fileName = item.uri;
								// Assets live under the playlist folder when one is set. For
								// example, folder "music" and URI "a.mp3" give "music/a.mp3".
								String path = playlist != null ? playlist.folder : null;
								if (path != null && !"".equals(path))
									fileName = path + '/' + fileName;

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
								}//end try
							catch (IOException ioe)
								{
								ioe.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (mainHandler != null)
									{
									mainHandler.post(new Runnable()
										{
										@Override
										public final void run()
											{
											Radio113794.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
											}//end run
										});
									}//end if
								}//end catch
							}//end if
						else
							{
							FetchTrackInfoTask task = new FetchTrackInfoTask(handler);
							infoTask = task;
							task.execute(new String[]{item.uri});
							}//end else
						}//end else
					}//end if
				else if (mainHandler != null)
					{
					mainHandler.post(new Runnable()
						{
						@Override
						public final void run()
							{
							Radio113794.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}//end run
						});
					}//end if
				}//end case
			break;
			}//end switch
		}//end onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		return super.onPrepareOptionsMenu(menu);
		}//end onPrepareOptionsMenu

	/**
	 * Maps the request code to a RingtoneManager type and sets the sound at pendingPermissionIndex
	 * if the permission was granted. An empty result array, as from a cancelled request, counts as
	 * refused. The pending values are cleared either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
			case REQUEST_WRITE_PERMISSION_RINGTONE:
			case REQUEST_WRITE_PERMISSION_ALARM:
			case REQUEST_WRITE_PERMISSION_NOTIFICATION:
				{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setAsSound(pendingPermissionIndex, requestCode == REQUEST_WRITE_PERMISSION_RINGTONE ? RingtoneManager.TYPE_RINGTONE : (requestCode == REQUEST_WRITE_PERMISSION_ALARM ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION));
					}//end if
				}//end case
			break;

			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}//end switch

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
		}//end onRequestPermissionsResult

	/**
	 * Coming back to an expandable playlist re-checks the manager's status: an expanded list is
	 * expanded again, and a saved one is reloaded if it is at most one day old.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if (playlistExpandable)
			{
			AdManager.refresh();

			PlaylistStatus status = Radio113794_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(24 * 60 * 60 * 1000L);
			}//end if
		}//end onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}//end onRestoreInstanceState

	@Override
	public void onResume()
		{
		super.onResume();
		}//end onResume

	/**
	 * Marks that the instance is about to be retained across a configuration change. onPause
	 * clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}//end onRetainCustomNonConfigurationInstance

	/**
	 * The dialog's scroll offset is read from the live view at save time, so the saved value
	 * reflects the user's last scroll and not the value from when the dialog opened.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
			{
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
				{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}//end if
			}//end if
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}//end onSaveInstanceState

	/**
	 * Binds the audio service at most once per start, registers each local receiver only if it is
	 * not already registered, then syncs the controls from whatever the service is doing.
	 */
	@Override
	public void onStart()
		{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested)
			{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}//end if

		if (audioReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
			}//end if

		if (ringtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}//end if

		if (playlistReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
			}//end if

		syncPlaybackUi();
		}//end onStart

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
	 * cancels the sync task, unbinds and unregisters, and drops cached views so they are looked up
	 * again after the next start.
	 */
	@Override
	public void onStop()
		{
		super.onStop();

		if (playlistExpandable && !Radio113794_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if (syncTask != null)
			{
			syncTask.cancel(true);
			syncTask = null;
			}//end if

		if (audioBound)
			{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
			}//end if

		if (audioReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
			}//end if

		if (ringtoneReceiver != null)
			{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}//end if

		if (playlistReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}//end if

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		}//end onStop

	@Override
	protected void onToolbarSwatchReady(int color, int chosenColor)
		{
		// -1 means no swatch colour, so the controls background is left alone and only the tint is
		// applied.
		if (color != -1)
			{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
			}//end if

		applyThemeColor(chosenColor);
		}//end onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint()
		{
		}//end onUserLeaveHint

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}//end setContentView

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". Album and year follow in that order, separated by commas. An untitled item uses its
	 * URI, and a null item gives an empty string. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
		{
		String str = "";

		if (item != null)
			{
			str = item.title;
			if (str != null && str.length() > 0)
				{
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
					{
					str += " (";
					if (hasArtist)
						{
						str += artist;
						if (hasAlbum)
							{
							str += ", ";
							str += album;
							}//end if

						if (hasYear)
							{
							str += ", ";
							str += year;
							}//end if
						}//end if
					else if (hasAlbum)
						{
						str += album;
						if (hasYear)
							{
							str += ", ";
							str += year;
							}//end if
						}//end else if
					else if (hasYear)
						{
						str += year;
						}//end else if

					str += ')';
					}//end if

				// Only titled remote items get the address appended, because untitled items
				// already consist of their URI.
				if (item.isRemote()) str = (str.length() > 0 ? str + ' ' : str) + item.uri;
				}//end if
			else
				{
				str = item.uri;
				if (str == null || str.length() == 0)
					{
					str = "";
					}//end if
				}//end else
			}//end if

		return getString(R.string.listening_to, str);
		}//end buildNowPlayingText

	/**
	 * Asks the playlist manager to read the saved playlist file. The reply arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
		{
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.action.LOAD", null, this, Radio113794_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113794_playlist.json");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		}//end loadPlaylist

	/**
	 * Clears the lookup state, then posts the UI work to mainHandler. Metadata other than the
	 * empty instance adds the current song after a blank line, for example "Station" then "Song",
	 * plus status, listener and bitrate lines. The empty instance gives the item title alone.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata m)
		{
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null)
			{
			mainHandler.post(new Runnable()
				{
				@Override
				public final void run()
					{
					Radio113794.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The comparison is by identity: only the shared empty instance counts as no
					// data.
					if (m != null && m != StreamMetadata.empty())
						{
						String sep = System.getProperty("line.separator");
						trackInfoTitle = m.getSongTitle().length() > 0 ? item.title + sep + sep + m.getSongTitle() : item.title;

						String status = getString(m.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String curListeners = getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, m.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, m.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, m.bitrate);

						trackInfoShoutcast = status + sep + curListeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
						}//end if
					else
						{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						}//end else

					trackInfoYear = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
					}//end run
				});
			}//end if
		}//end showTrackInfo

	/**
	 * Applies the order to both this screen's playlist and the service's copy so they cannot
	 * disagree, then stores it under PLAYLIST_MODE. commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder order, String message)
		{
		if (playlist != null) playlist.playbackOrder = order;

		Playlist aps = audioService != null ? audioService.getPlaylist() : null;
		if (aps != null) aps.playbackOrder = order;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
				{
				ed.putString("PLAYLIST_MODE", order.name());
				ed.commit();
				}//end if
			}//end if

		if (message != null && message.length() > 0) showToast(message);
		}//end setPlaylistMode

	/**
	 * Same pattern as setPlaylistMode, stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
		{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
				{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
				}//end if
			}//end if

		if (message != null && message.length() > 0) showToast(message);
		}//end setRepeatMode

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newList)
		{
		// When the service's playlist differs from this screen's but belongs to the same group as
		// the new list, the service's current track is found in the new list, first as an item and
		// then by URI. If neither is found, the new list keeps its index. If the service holds
		// another group's playlist, the method returns without handing anything over.
		if (audioService != null && newList != null)
			{
			Playlist aps = audioService.getPlaylist();
			if (aps != null)
				{
				Playlist.prepare();
				if (!aps.matches(playlist))
					{
					if (!aps.isSameAs(newList)) return;

					int trackIndex = aps.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(aps.getItem(trackIndex), audioService.getCurrentItem()))
						{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
							{
							trackIndex = newList.indexOf(current);
							if (trackIndex == -1) trackIndex = newList.indexOfUri(current.uri);
							}//end if
						else trackIndex = -1;
						}//end if

					if (newList.isValidIndex(trackIndex)) newList.setCurrentIndex(trackIndex);
					}//end if

				// Carries the service's player state into the new list so the rows keep showing
				// what is playing.
				newList.playerState = audioService.getState();
				}//end if

			audioService.setPlaylist(newList);
			audioService.playerType = PLAYER_TYPE;
			}//end if
		}//end syncServicePlaylist

	/**
	 * Validates in order: storage mounted, playlist present, valid non-live item, and telephony
	 * for ringtones. Each failure shows its own toast and stops. The work then goes to
	 * SetRingtoneService along with the playlist folder.
	 */
	private void setAsSound(int currentIndex, int ringtoneType)
		{
		if (!isExternalStorageMounted())
			{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
			}//end if

		if (playlist == null)
			{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}//end if

		AudioItem item = playlist.isValidIndex(currentIndex) ? playlist.getItem(currentIndex) : null;
		if (item == null)
			{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
			}//end if
		else if (item.type.isLiveStream())
			{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
			}//end else if

		if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
			}//end if

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
		}//end setAsSound

	private void setTimeText(String t)
		{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(t);
		}//end setTimeText

	/**
	 * Also records the text in statusText so it can be saved and compared when playback stops.
	 */
	private void setTrackTitle(String trackTitle)
		{
		statusText = trackTitle;

		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
		}//end setTrackTitle

	/**
	 * Sets the current index, then starts the service only if the adapter has an item at that
	 * index and the service is bound. Clearing trackTitleView makes syncPlaybackUi set the title
	 * again. If the service is not yet bound, the same play Intent is also used to bind.
	 */
	private void playTrack(int trackIndex)
		{
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapt != null ? (AudioItem) adapt.getItem(trackIndex) : null;

		if (item != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoPlay(false);

				Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				start.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
				startService(start);
				trackTitleView = null;
				if (!audioBound)
					{
					bindRequested = true;
					bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
					}//end if
				else
					syncPlaybackUi();
				}//end if
			}//end if
		}//end playTrack

	/**
	 * Reuses one Toast instance, so a new message replaces the previous one instead of queueing
	 * behind it.
	 */
	private void showToast(String str)
		{
		if (str != null && str.length() > 0)
			{
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
				{
				statusToast.setText(str);
				statusToast.show();
				}//end if
			}//end if
		}//end showToast

	private static String getEventName()
		{
		return "Radio".toLowerCase() + "_event";
		}//end getEventName

	/**
	 * -1 takes the text colour of the toolbar theme. If that theme resource is missing,
	 * primaryColor keeps its previous value. The play, pause and stop icons and both labels are
	 * tinted with primaryColor.
	 */
	private void applyThemeColor(int curColor)
		{
		if (curColor == -1)
			{
			int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (res != 0)
				{
				curColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
				primaryColor = curColor;
				}//end if
			}//end if
		else primaryColor = curColor;

		secondaryColor = primaryColor;
		int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (res != 0)
			{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res), primaryColor);
			}//end if

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(primaryColor);
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}//end applyThemeColor

	/**
	 * Throws for any value other than the three RingtoneManager types. Callers pass only those.
	 */
	private String getRingtoneTypeName(int ringtoneType)
		{
		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}//end switch
		}//end getRingtoneTypeName

	/**
	 * Records the pending request, then either shows a rationale dialog or asks for storage
	 * permission directly, and onRequestPermissionsResult finishes the job. When the permission is
	 * already held, the sound is set at once and the pending values are cleared.
	 */
	private void requestSaveAsSound(final int requestCode, int currentIndex)
		{
		pendingPermissionType = requestCode;
		pendingPermissionIndex = currentIndex;

		int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED)
			{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								// Uses the stored pendingPermissionType as the request code, which
								// holds the same value as requestCode unless another request
								// replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Radio113794.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								}//end case
							break;

							case DialogInterface.BUTTON_NEGATIVE:
								{
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								}//end case
							break;

							default:
								{
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								}//end default
							}//end switch
						}//end onClick
					}, new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							}//end onCancel
						});
				}//end if
			else
				{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}//end else
			}//end if
		else
			{
			switch (requestCode)
				{
				case REQUEST_WRITE_PERMISSION_RINGTONE: setAsSound(currentIndex, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_WRITE_PERMISSION_ALARM: setAsSound(currentIndex, RingtoneManager.TYPE_ALARM); break;
				case REQUEST_WRITE_PERMISSION_NOTIFICATION: setAsSound(currentIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				}//end switch

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
			}//end else
		}//end requestSaveAsSound

	/**
	 * Creates the adapter the first time and later swaps in the new playlist, then restores the
	 * saved scroll position. The auto-play check runs only when both playlist and service exist.
	 * Otherwise onServiceConnected does it later with the same rule: start only if the service is
	 * stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView()
	{
	if (recyclerView == null) return;
	final RecyclerView rv = recyclerView;
	{
	if (rv.getAdapter() == null)
		{
		rv.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113794));
		}//end if
	else
		{
		PlaylistAdapter adapt = (PlaylistAdapter) rv.getAdapter();
		if (adapt != null)
			{
			adapt.setPlaylist(playlist);
			}//end if
		}//end else

	restoreScrollPosition();

	if (playlist != null && audioService != null)
	{
	if (autoPlayTrack >= 0)
	{
	boolean sameGroup = playlist.isSameAs(audioService.getPlaylist());
	if (audioService.isStopped() || (audioService.isPaused() && !sameGroup))
	{
	playTrack(autoPlayTrack);
	}//end if

	autoPlayTrack = -1;
	}//end if
	else if (!autoPlayPending) return;
	else
	{
	boolean sameGroup = playlist.isSameAs(audioService.getPlaylist());
	if (audioService.isStopped() || (audioService.isPaused() && !sameGroup))
	{
	playTrack(0);
	}//end if
	}//end else

	autoPlayPending = false;
	}//end if
	}
	}//end refreshPlaylistView

	/**
	 * Named preferences file holding the playback order and repeat mode. The list position goes to
	 * the per-activity preferences instead.
	 */
	private SharedPreferences getPrefs()
		{ return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE); }

	// The playback order comes from the playlist, then the service, then sequential.
	private Playlist.PlaybackOrder getPlaylistMode()
		{
		Playlist.PlaybackOrder pm = null;
		if (pm == null)
			{
			if (playlist != null) pm = playlist.playbackOrder;
			else if (audioService != null) pm = audioService.getPlaybackOrder();
			else pm = Playlist.PlaybackOrder.SEQUENTIAL;
			}//end if
		return pm;
		}//end getPlaylistMode

	/**
	 * Scrolls to the saved first row, or to row 0 if none was saved.
	 */
	private void restoreScrollPosition()
		{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
			{
			int saveIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(saveIndex);
				}//end if
			}//end if
		}//end restoreScrollPosition

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, along with the
	 * playlist's player state and current track.
	 */
	private void saveListState()
		{
		if (layoutManager != null)
			{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
					{
					ed.putInt("listIndex", index);
					if (playlist != null)
						{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
						}//end if
					ed.commit();
					}//end if
				}//end if
			}//end if
		}//end saveListState

	/**
	 * Registers an empty playlist with the manager to carry name, source, order, repeat and id,
	 * then asks it to expand the resource arrays and save the result. PLAYLIST_EXPANDED or ERROR
	 * stops the spinner started here.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113794_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio113794/radio_playlist_21";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio113794_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113794_track_files);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113794_track_titles);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113794_track_descriptions);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113794_track_types);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113794_playlist.json");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
		}//end expandPlaylist

	/**
	 * Makes the label visible again after stopping, so a blink cannot leave it hidden.
	 */
	private void stopBlink()
		{
		if (blinker != null && currentTimeView != null)
			{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}//end if
		}//end stopBlink

	private void startBlink()
		{
		if (blinker != null) blinker.start();
		}//end startBlink

	/**
	 * Resets the seek bar to 0 and the time to 0:00.
	 */
	private void resetSeekBar()
		{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
		}//end resetSeekBar

	/**
	 * True only when the service is bound and holds a playlist of the same group as this screen's.
	 */
	private boolean isPlayingThisPlaylist()
		{ return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); }

	private static boolean isExternalStorageMounted()
		{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}//end isExternalStorageMounted

	/**
	 * Below API 23 (M) there is no runtime write-settings permission, so writing is always
	 * allowed.
	 */
	private boolean canWriteSettings()
		{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
		}//end canWriteSettings

	/**
	 * A missing TelephonyManager counts as having a phone. Only a phone type of NONE counts as no
	 * phone.
	 */
	private boolean hasPhone()
		{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}//end hasPhone

	/**
	 * Records the pending request, then offers the system write-settings screen. onActivityResult
	 * continues from there with REQUEST_WRITE_SETTINGS. Declining or cancelling clears the pending
	 * values.
	 */
	private void requestWriteSettings(int requestCode, int currentIndex)
		{
		pendingPermissionType = requestCode;
		pendingPermissionIndex = currentIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						// The package URI opens the settings page for this app instead of the
						// general list.
						Uri pkgUri = Uri.parse("package:com.LorbeTix.MusicSince50");
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(pkgUri);

						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}//end case
					break;

					default:
						{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						}//end default
					}//end switch
				}//end onClick
			}, new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					}//end onCancel
				});
		}//end requestWriteSettings

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClkLstnr, DialogInterface.OnCancelListener cnclLstnr)
		{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, onClkLstnr)
			.setNegativeButton(android.R.string.cancel, onClkLstnr)
			.setOnCancelListener(cnclLstnr)
			.create()
			.show();
		}//end showPermissionDialog

	/**
	 * Pause is visible and play hidden only when playback is running and the service is playing
	 * this playlist. In every other case play is shown.
	 */
	private void updateControls(boolean playing)
		{
		final boolean temp = playing && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			{
			if (temp) { playButton.setVisibility(View.GONE); }
			else playButton.setVisibility(View.VISIBLE);
			}//end if

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (temp) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
			}//end if
		}//end updateControls

	/**
	 * A null URL never counts as different, so it never starts a lookup.
	 */
	private boolean differsFromLastBad(String url)
		{ return url != null && !url.equals(lastBadHtml); }

	/**
	 * If the menu has not been created yet, the request is stored in startProgressWhenReady for
	 * onCreateOptionsMenu to act on.
	 */
	private void startRefreshAnimation()
		{
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			}//end if
		else startProgressWhenReady = true;
		}//end startRefreshAnimation

	private void stopRefreshAnimation()
		{
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}//end if

		startProgressWhenReady = false;
		}//end stopRefreshAnimation

	/**
	 * Hands the playlist to the manager through its static current-playlist slot before starting
	 * the SAVE request that reads it.
	 */
	private void savePlaylistFile()
		{
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.action.SAVE", null, this, Radio113794_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113794_playlist.json");

		Radio113794_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}//end savePlaylistFile

	/**
	 * Updates the title, time and buttons only when the service is playing this playlist. While it
	 * is playing, progressUpdater is started one second later.
	 */
	private void syncPlaybackUi()
		{
		if (audioService != null && isPlayingThisPlaylist())
			{
			if (audioService.isActive())
				{
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int curPos = audioService.getPosition();
				String text = curPos != -1 ? TimeFormatter.format(curPos) : "0:00";
				setTimeText(text);

				if (audioService.isPlaying() && currentTimeView != null)
					{
					currentTimeView.postDelayed(progressUpdater, 1000);
					}//end if
				}//end if
			else
				{
				setTimeText("0:00");
				}//end else

			updateControls(audioService.isPlaying());
			}//end if
		}//end syncPlaybackUi

	// Periodically refreshes the position display while the audio service is playing.
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public final void run()
			{
			// Posts itself again every 1000 ms while the service reports playing, so the loop ends
			// by itself once playback stops. A position of -1 shows 0:00.
			if (audioService != null)
				{
				if (seekBar != null)
					{
					int curPos = audioService.getPosition();
					if (curPos != -1)
						{
						seekBar.setProgress(curPos);
						String text = TimeFormatter.format(curPos);
						setTimeText(text);
						}//end if
					else
						{
						seekBar.setProgress(curPos);
						setTimeText("0:00");
						}//end else

					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000);
						}//end if
					}//end if
				else
					{
					int curPos = audioService.getPosition();
					if (curPos != -1)
						{
						String text = TimeFormatter.format(curPos);
						setTimeText(text);
						}//end if
					else setTimeText("0:00");

					if (audioService.isPlaying())
						{
						currentTimeView.postDelayed(progressUpdater, 1000);
						}//end if
					}//end else
				}//end if
			}//end run
		};

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (!"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				"com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action);
				}//end if
			}//end onReceive
		}//end SetRingtoneReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}//end onReceive
		}//end AudioCacheServiceReceiver

	/**
	 * Handles the playlist manager's results: loaded and expanded lists replace this screen's
	 * playlist, a missing saved list triggers an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if ("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old one. A service with no playlist counts as the same group.
				boolean sameGroup = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaylistMode();
				Playlist temp = Radio113794_PlaylistManager.getCurrentPlaylist();

				// A loaded list gets repeat OFF and the current playback order, is synced to the
				// service and shown, and is written straight back to the playlist file.
				if (temp != null)
					{
					playlist = temp;
					playlist.repeatMode = mode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();

					if (sameGroup)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
						}//end if

					syncPlaybackUi();
					// A service already paused on this playlist makes the time label blink right
					// away.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
						startBlink();
						}//end if
					}//end if
				}//end if
			else if ("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				}//end else if
			else if ("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean sameGroup = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getPlaylistMode();

				Playlist exPlaylist = Radio113794_PlaylistManager.getCurrentPlaylist();
				if (exPlaylist != null)
					{
					playlist = exPlaylist;
					playlist.repeatMode = mode;
					playlist.playbackOrder = order;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (sameGroup)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
						}//end if
					}//end if

				stopRefreshAnimation();
				}//end else if
			else if ("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}//end else if
			else if ("com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String errorStatus = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
					{
					// valueOf throws on a status string that does not match a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
						{
						case ERROR_EXPANDING:
							{
							stopRefreshAnimation();
							}//end case
						break;

						default: break;
						}//end switch
					}//end if
				}//end else if
			}//end onReceive
		}//end PlaylistManagerReceiver

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so other
	 * screens' playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action))
				{
				String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
				intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);

				// Preparing resets the position and shows pause. Stopped resets and shows play.
				// Playing resyncs and restarts progress updates. Paused shows play and starts the
				// blink.
				switch (AudioService.PlaybackState.valueOf(state))
					{
					case Preparing:
						{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						}//end case
					break;

					case Stopped:
						{
						resetSeekBar();
						updateControls(false);
						stopBlink();
						// Stopping blanks the title unless it already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						}//end case
					break;

					case Playing:
						{
						syncPlaybackUi();
						updateControls(true);
						stopBlink();
						}//end case
					break;

					case Paused:
						{
						updateControls(false);
						startBlink();
						}//end case
					break;

					default: break;
					}//end switch

				// Rows are redrawn on every state change so the current track's marker follows
				// playback.
				RecyclerView.Adapter adapt = recyclerView.getAdapter();
				if (adapt != null) adapt.notifyDataSetChanged();
				}//end if
			else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action))
				{
				int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
				if (seekBar != null) seekBar.setProgress(position);
				setTimeText(TimeFormatter.format(position));
				}//end else if
			else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String text = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Text that arrives while stopped is
				// blanked unless the placeholder is already showing.
				if (text != null && text.length() != 0)
					{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
						text = "";
						}//end if
					}//end if
				else text = getString(R.string.no_track);

				setTrackTitle(text);
				}//end else if
			else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
					&& "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action))
				{
				String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
				}//end else if
			}//end onReceive
		}//end AudioServiceReceiver

	/**
	 * Reconciles each cache entry of this playlist with the files on storage and with the current
	 * playback state in the background. It returns whether anything changed, so onPostExecute
	 * redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask
		{
		Radio113794 activity;

		@Override
		protected final Object doInBackground(Object[] unused)
			{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
				{
				final boolean storageAvailable = isExternalStorageMounted();
				final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
					{
					boolean sameGroup = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another group's playlist the empty item is used, so no row can match as
					// current.
					AudioItem curItem = sameGroup ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String fromUri = item.uri;
							boolean curMatch = item.matches(curItem);
							if (activity.cacheService.hasItem(fromUri))
								{
								CacheItem ci = activity.cacheService.getItem(fromUri);
								// A pinned entry is unpinned when storage is unavailable, its file
								// name is empty or its file no longer exists.
								if (ci.pinned)
									{
									if (!storageAvailable || activity.cacheService == null || ci.fileName == null || ci.fileName.length() == 0 || !new File(activity.cacheService.getItemPath(ci.fileName)).exists())
										{
										activity.cacheService.setItemFlag(fromUri, false);
										changed = true;
										}//end if
									}//end if
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
									{
									if (storageAvailable && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists())
										{
										activity.cacheService.setItemFlag(fromUri, true);
										}//end if
									else activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									changed = true;
									}//end else if

								CacheItem.CacheState cs = ci.state;
								// Queued entries start downloading only when downloads are
								// allowed, and only for downloadable, non-live items.
								if (downloadAllowed && cs == CacheItem.CacheState.QUEUED)
									{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
									}//end if
								else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!sameGroup || !curMatch))
									{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
									}//end else if
								}//end if

							// The current item is marked STREAMING or PLAYING while the service
							// plays and PAUSED while it is paused. Otherwise its entry is left
							// unchanged.
							if (sameGroup && curMatch)
								{
								if (activity.audioService.isPlaying())
									{
									activity.cacheService.setItemStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
									}//end if
								else if (activity.audioService.isPaused())
									{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
									}//end else if
								}//end if
							}//end if
						}//end for
					}//end if
				else
					{
					// Without a bound service only the file checks run, because there is no
					// playback state to reflect.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri))
								{
								CacheItem ci = activity.cacheService.getItem(fromUri);
								if (ci.pinned)
									{
									if (storageAvailable && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists()) continue;
									activity.cacheService.setItemFlag(fromUri, false);
									changed = true;
									}//end if
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
									{
									if (storageAvailable && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists())
										{
										activity.cacheService.setItemFlag(fromUri, true);
										}//end if
									else activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									changed = true;
									}//end else if
								}//end if
							}//end if
						}//end for
					}//end else
				}//end if
			else if (activity.playlist != null)
				{
				final AudioCacheService cs = activity.cacheService;
				}//end else if

			return changed;
			}//end doInBackground

		@Override
		protected final void onPostExecute(Object v)
			{
			// A cancelled task never redraws, even when it made changes before it was cancelled.
			boolean changed = (Boolean) v;

			if (!isCancelled() && changed && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
				if (adapt != null) adapt.notifyDataSetChanged();
				}//end if
			}//end onPostExecute

		@Override
		protected final void onCancelled()
			{ }
		}//end CacheSyncTask

	}//end Radio113794
