/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, mirroring the
 * service's state in the play/pause buttons, title, time text and seek bar. onCreate either builds
 * the playlist straight from four parallel resource arrays or asks Radio113780_PlaylistManager to
 * load a saved JSON copy, and the manager's answer comes back as a local broadcast that
 * PlaylistManagerReceiver turns into the activity's playlist, syncs into the service and shows in
 * the RecyclerView. onStart binds the audio service and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Row context menu choices are routed
 * by group id to ringtone export, sharing, a track info dialog and cache download actions.
 * Ringtone export passes through a write-settings screen and a storage permission request, and the
 * pending request code and row index carry the choice across each of those asynchronous steps.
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
 * The activity serves as its own click listener for the control buttons, and it is passed to
 * PlaylistAdapter as the item click listener and the context menu listener, so row taps and row
 * menus come back here.
 */
public class Radio113780 extends AndromoActivity 
						  implements View.OnClickListener,
									 PlaylistAdapter.ItemClickListener,
									 PlaylistAdapter.ContextMenuListener {
	//----------------------------------------------------------------------------------------------
	// Fields
	//----------------------------------------------------------------------------------------------
	private static boolean sFirstLaunch = true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it about the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved. onCreate replaces it with ColorHelper.getThemeIndex, and it is
	 * later passed to ColorHelper.getAppName when share text needs a fallback.
	 */
	int toolbarColor = -1;
	private int toolbarSwatchColor;
	/**
	 * Holds the last text given to setTitleText, even when the view was not found. It is saved in
	 * instance state so the title survives recreation, and the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
	 */
	private String statusText;
	
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private Playlist playlist;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed once, by
	 * refreshList or onServiceConnected, whichever first has both a playlist and the service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Row index requested through the AutoPlayTrack intent extra, or -1 for none. Like
	 * autoPlayOnStart it is reset to -1 after its single use.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheServiceBound;
	/**
	 * These two fields carry a ringtone request across the asynchronous dialogs, the settings
	 * screen and the permission prompt. The request code is 1 for ringtone, 2 for notification or
	 * 3 for alarm, and the index is the row. -1 in both means nothing is pending, and every path
	 * that ends a request writes -1 back.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	// Context menu options
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide which items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. shareActionVisible decides whether the share action
	 * stays in the options menu.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	
	//----------------------------------------------------------------------------------------------
	// AndromoActivity overrides
	//----------------------------------------------------------------------------------------------
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113780_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	/**
	 * Yields "radio_event", because "Radio" is lowercased and "_event" is appended.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event"; 
	}
	
	//----------------------------------------------------------------------------------------------
	// Helper methods
	//----------------------------------------------------------------------------------------------
	private SharedPreferences getPrefs() {
		// This preferences file stores PLAYLIST_MODE and REPEAT_MODE. It is separate from the
		// getPreferences store that saveListPosition uses for the list index and player state.
		return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The mode is written both to the activity's playlist and to the playlist the service holds,
	 * which can be a different object, so that each of them sees the change. It is then persisted
	 * by enum name, and a toast is shown only for a non-empty message; the options menu passes
	 * null to change the mode silently.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
		}
		
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		
		if (p != null) {
			p.playbackOrder = mode;
		}
		
		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is on disk before the method
				// returns.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Mirrors setPlaylistMode, but the service side goes through setRepeatMode rather than a
	 * direct field write. The mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Precedence is the activity's playlist first, then the service's playback order, and
	 * SEQUENTIAL when neither exists. New playlists are built with this value, so the shuffle
	 * choice carries over when a playlist is rebuilt or reloaded.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder result = null;
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.playbackOrder;
			}
			else if (audioService != null) {
				result = audioService.getPlaybackOrder();
			}
			else {
				result = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * A single Toast is created lazily and reused, so quick repeated toggles update its text
	 * instead of stacking new toasts. Null or empty messages are ignored.
	 */
	private Toast toast = null;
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
	 * Compares the external storage state with MEDIA_MOUNTED. Ringtone export and CacheSyncTask
	 * both depend on it.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	//----------------------------------------------------------------------------------------------
	// List position
	//----------------------------------------------------------------------------------------------
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Reads listIndex, defaulting to 0, and scrolls the list there. refreshList calls it after
	 * each adapter update.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
	}

	/**
	 * Below API 23 the result is always true. From API 23 on, the app must be granted write
	 * settings access, which Settings.System.canWrite reports.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
	 * with back or by touching outside reaches only the cancel listener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending code and index are recorded before the dialog appears, so onActivityResult can
	 * resume the request after the settings screen returns with request code 50. Cancel, back or
	 * any other button clears them.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionIndex = trackIndex;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE : {
						// Request settings permission using an intent
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
						startActivityForResult(settingsIntent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE :
					default : {
						pendingPermissionRequestCode = -1;
						pendingPermissionIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	/**
	 * Second stage of ringtone export. If storage write permission is already held, request code
	 * 1, 2 or 3 selects the ringtone type and the export runs at once; for example code 2 with
	 * index 5 calls setRingtoneFromItem(5, TYPE_NOTIFICATION). Otherwise a rationale dialog or a
	 * direct request follows, and the answer arrives in onRequestPermissionsResult under the same
	 * request code.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionIndex = trackIndex;

		// Check for WRITE_EXTERNAL_STORAGE permission
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted so set ringtone
			switch (requestCode) {
				case 1 : {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2 : {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3 : {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				// An unknown code exports nothing, but the pending state is still cleared below.
				default : {
					break;
				}
			}
			pendingPermissionRequestCode = -1;
			pendingPermissionIndex = -1;
		}
		else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would
				// happen if the user denied the request previously, but
				// didn't check the "Don't ask again" checkbox.

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE : {
								// The request uses the pending code current at click time, which
								// requestRingtonePermission set on entry.
								ActivityCompat.requestPermissions(Radio113780.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE :
							default : {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionIndex = -1;
								break;
							}
						}
					}
				};

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			}
			else {
				// Request permission directly.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * The export passes a chain of checks, each of which shows a long toast when it fails: storage
	 * is mounted, a playlist exists, the index is valid, and the item is not a live stream. A lack
	 * of telephony blocks only TYPE_RINGTONE, so notification and alarm sounds can still be set on
	 * such devices. On success the item, the playlist folder and the type go to SetRingtoneService
	 * as intent extras.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams can't be set as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						boolean abort = false;
						if (!hasTelephony()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								// Can't export ringtone if phone features not available
								abort = true;
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						}
						if (!abort) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display strings. Any other value throws
	 * IllegalArgumentException, which is why callers pass only those three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = -1;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM : {
				resId = R.string.alarm_sound;
				break;
			}
			
			case RingtoneManager.TYPE_RINGTONE : {
				resId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION : {
				resId = R.string.notification_sound;
				break;
			}
			
			default : {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		
		return getString(resId);
	}
	
	/**
	 * With the refresh item present, its action view is expanded at once. Before
	 * onCreateOptionsMenu has stored the item, progressRunning is set instead, so the menu starts
	 * the animation once it exists. The flag is kept in instance state under
	 * StartProgressWhenActionReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else {
			progressRunning = true;
		}
	}

	/**
	 * Collapses the action view if it exists, and always clears the deferred flag so a later menu
	 * creation will not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}
	
	/**
	 * A configured but trackless playlist is published through the static setCurrentPlaylist, and
	 * the manager is then started with the EXPAND action and the resource ids of the four track
	 * arrays. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file as well.
	 * PlaylistManagerReceiver's PLAYLIST_EXPANDED branch later reads the playlist back through
	 * getCurrentPlaylist and stops the animation.
	 */
	private void expandPlaylist() {
		// Start the playlist loader task
		Intent plmIntent = new Intent("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113780_PlaylistManager.class);

		// Now populate a new playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Name, source, repeat mode and id match the non-expandable branch of onCreate, so both
		// paths describe the same playlist identity.
		builder.name = "Radio113780/radio_playlist_7";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113780_PlaylistManager.setCurrentPlaylist(builder.build());
		plmIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113780_track_files);
		plmIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113780_track_titles);
		plmIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113780_track_descriptions);
		plmIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113780_track_types);
		plmIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113780_playlist.json");
		plmIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plmIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * The adapter is created only on the first call; later calls swap in the current playlist and
	 * restore the saved scroll position. With a playlist and a bound service, a pending autoplay
	 * then runs at most once. Playback starts only if the service is stopped, or paused on a
	 * different playlist, so a paused session of this same playlist is not restarted. Example:
	 * AutoPlayTrack 4 with the service stopped calls playTrack(4) and resets autoPlayTrack to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_radio113780));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			boolean isSavedPlaylistSame = false;
			// Examine flags and need for automatic play behavior
			if (autoPlayTrack >= 0) {
				// Make decision now (only happens once per Activity run cycle)
				isSavedPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSavedPlaylistSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (! autoPlayOnStart) {
				// With no autoplay requested there is nothing more to decide.
				return;
			}
			else {
    			isSavedPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && ! isSavedPlaylistSame)) {
					playTrack(0);
				}
			}
			// Clearing the flag stops later refreshes, such as those after a playlist expansion,
			// from starting playback again.
			autoPlayOnStart = false;
		}
	}
	
	/**
	 * The adapter must already be set by refreshList, since the item is read through it. The
	 * playlist is handed to the service and the play action with TRACK_INDEX goes through
	 * startService, so playback does not depend on the binding alone. If the service is not bound
	 * yet, binding starts and onServiceConnected refreshes the UI; otherwise the UI is refreshed
	 * now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached view makes the next updatePlaybackUi see trackTitleView as null,
			// so it calls setTitleText with the new now-playing text, and setTitleText looks the
			// view up again.
			trackTitleView = null;

			if (! serviceBound) {
				// Set before bindService so that onStart does not issue a second bind while this
				// one is pending.
				bindingInProgress = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved in
	 * instance state. The view is looked up lazily and cached.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks up the time view lazily and caches it; onStop does not clear this cache.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Builds the share text. If the title is empty the uri is used alone. Otherwise the title is
	 * followed by the non-empty artist, album and year in parentheses, separated by commas, with
	 * the uri appended after a space for remote items. Example: title "Song", no artist, album
	 * "LP", year "1999" gives "Song (LP, 1999)". The result is always wrapped in the listening_to
	 * format string.
	 */
	private String getListeningToText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String titleText = item.title;
			if (titleText == null || titleText.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					trackText = item.uri;
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackText = titleText;
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += (", " + album);
						}
						if (hasYear) {
							trackText += (", " + year);
						}
					}
					else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += (", " + year);
						}
					}
					else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}
	
	// Checks whether the cached copy of an item still exists on disk
	private boolean isAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getItemPath(filename)).exists();
	}

	// True if the given URL is not the last one whose info could not be read
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// PlaylistAdapter ItemClickListener overrides
	//----------------------------------------------------------------------------------------------
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1 for a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	//----------------------------------------------------------------------------------------------
	// PlaylistAdapter ContextMenuListener overrides
	//----------------------------------------------------------------------------------------------
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids double as action codes that onContextItemSelected switches on: 6 for track
		// info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share. The row position
		// is stored as the item id so the handler knows which track was chosen. An invalid
		// position adds nothing.
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			// Set menu header data
			menu.setHeaderTitle(item.title);

			// Add Track Info menu item
			menu.add(6,
					position,
					0,
					R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add ringtone menu item if allowed and telephony is supported
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1,
					position,
					0,
					R.string.audio_context_menu_ringtone);
		}

		// Add notification menu item if allowed
		if (notificationAllowed) {
			menu.add(2,
					position,
					0,
					R.string.audio_context_menu_notification_sound);
		}

		// Add alarm menu item if allowed
		if (alarmAllowed) {
			menu.add(3,
					position,
					0,
					R.string.audio_context_menu_alarm_sound);
		}

		// Add share menu item if allowed
		if (shareAllowed) {
			menu.add(4,
					position,
					0,
					R.string.audio_context_menu_share);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// AndromoActivity lifecycle overrides
	//----------------------------------------------------------------------------------------------	
	private boolean needRefreshAction;
	
	/**
	 * The order matters here: the controls are inflated and wired, then the list and layout
	 * manager are created, then saved dialog and progress state is restored, then autoplay is
	 * decided, and only then is the playlist obtained. refreshList and the receivers rely on
	 * recyclerView, layoutManager and the autoplay fields already being set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Radio113780_activity_title);

		// Inflate radio controls
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps the root id from its own layout file instead of
			// taking a new one.
			controls.setInflatedId(View.NO_ID);
			View layout = controls.inflate();
			if (layout == null) {
				controls.setVisibility(View.GONE);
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
    	
    	// Set up list
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	recyclerView.setHasFixedSize(true); // Set true for performance
    	layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarColor == -1) {
			toolbarColor = ColorHelper.getThemeIndex(this);
		}

		// Restores the track info dialog contents, the stream URL of the last failed lookup, the
		// title text and the progress and refresh flags, using the same keys onSaveInstanceState
		// writes.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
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
				setTitleText(statusText);
			}
			
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The requested track is read only on a fresh creation, so a rotation does not replay
			// it.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: opened from a notification, or recreated after rotation, gives false, so the
		// screen never starts playback on its own in those cases.
		autoPlayOnStart = savedInstanceState == null && ! fromNotification;
		
		// Look for playlist data
		if (! Radio113780_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113780_track_types, R.array.Radio113780_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio113780/radio_playlist_7";
				builder = builder.addTracks(this,
						R.array.Radio113780_track_files,
						R.array.Radio113780_track_titles,
						R.array.Radio113780_track_descriptions,
						R.array.Radio113780_track_types);
						
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy its broadcast will deliver the playlist. Expandability is
			// recomputed only on a fresh start, because after recreation it was restored from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113780_track_types, R.array.Radio113780_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio113780_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

	    // Volume buttons control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set up ads
		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this call later for the same container.
		AdManager.loadContentAd(this, content);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the icon color from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	/**
	 * A background of -1 means no swatch came from a bitmap, so the control bar background is left
	 * unchanged; the icons are recolored with the given text color in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
										int textColor) {
		// Check for non-default color (meaning that swatches were obtained from
		// a bitmap)
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		applyToolbarColor(textColor);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The player type preference is reread on every start. Binding happens only when neither bound
	 * nor binding. Each receiver is created and registered only while its field is null, so a
	 * second onStart without an onStop cannot register it twice; onStop unregisters each one and
	 * sets it back to null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// See if there is a new playback engine preference
		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindingInProgress) {
			// Not attempting to bind or already bound
			bindingInProgress = true;
			Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates a new AudioServiceReceiver
			audioServiceReceiver = new AudioServiceReceiver();
			// Registers the receiver and its filter
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates a new SetRingtoneReceiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			// Registers the receiver and its filter
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Register for playlist manager intents
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates a new PlaylistManagerReceiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			// Registers the receiver and its filter
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Has no effect until the service is bound and playing this playlist.
		updatePlaybackUi();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// The list position and player state are saved on every pause, so restoreListPosition
		// finds them when the list is rebuilt.
		super.onPause();

		// Save the list view index
		saveListPosition();
		// Reset here after onRetainCustomNonConfigurationInstance set it during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keys mirror those read in onCreate. The dialog's scroll position is taken from the live view
	 * only while the info dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Dialog 2 is the track info view, filled from the trackInfo fields, and each of the artist,
	 * album, year, stream and description sections is hidden when its value is empty. Preparing
	 * dialog 3, the progress dialog, is what starts the info lookup for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2 : {
				if (showingTrackInfo && trackInfoView != null) {
					// Set up the title
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						// An empty title shows track_has_no_title rather than a blank heading.
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					
					// Set up the artist field
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Set up the album field
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Set up the year field
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Set up Shoutcast data field
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Set up the description field
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);		
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out, restoring trackInfoScrollY as saved across recreation or reset
							// to 0 for a fresh dialog.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
							    });
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		
			// There are three lookup routes. A live stream uses RemoteInfoTask unless its URL
			// failed before, an asset file uses AssetInfoTask on a descriptor opened from the
			// assets, and any other item uses FetchTrackInfoTask. Every route ends by removing
			// dialog 3 and showing dialog 2.
			case 3 : {
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							RemoteInfoTask.LoadCallback listener = new RemoteInfoTask.LoadCallback() {

								@Override
								public void onLoaded(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(String url, int code) {
									// A URL whose page held no status line (codes -3 and -1) is
									// recorded so the next request for it skips the lookup.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
									showTrackInfo(item, StreamMetadata.empty());
								}
								
							};
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						// A null TrackInfo is handled like an error: the item's own title and
						// description are kept, and album, artist and year are blanked.
						TrackInfoCallback listener = new TrackInfoCallback() {

							@Override
							public void onTrackInfo(TrackInfo info) {
								if (info == null) {
									handleError(item, null);
								} else {
									setInfo(item, item.title, info.album, info.artist, info.year, item.description);
								}
							}

							public void setInfo(AudioItem audioItem,
												String title,
												String album,
												String artist,
												String year,
												String description) {
								trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = description;
								// Remove the "getting info" dialog and show the info dialog.
								if (handler != null) {
									// The dialog swap is posted to the activity's handler, created
									// on the main thread together with the activity, so it runs
									// there whichever thread delivered the callback.
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoTask = null;
											pendingTrackInfoItem = null;
											removeDialog(3);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

							public void handleError(AudioItem audioItem,
													Exception e) {
								trackInfoTitle = audioItem.title;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoTask = null;
											pendingTrackInfoItem = null;
											removeDialog(3);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
							
						};
						if (item.isAsset()) {
							// Get asset track info
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
							try {
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder uses "a.mp3" alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(getAssets().openFd(path));
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							// Get info for a remote resource
                            FetchTrackInfoTask fetchTrackInfoTask = new FetchTrackInfoTask(listener);
                            trackInfoTask = fetchTrackInfoTask;
							fetchTrackInfoTask.execute(item.uri);
						}
					}
				} else {
					// With nothing pending, for example after the lookup was cancelled, only the
					// progress dialog is removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Codes 1 to 3 map to the ringtone, notification and alarm types, and an export runs only when
	 * the first result is a grant. An empty result array, which can come from an interrupted
	 * request, does nothing. Other codes go to the superclass. The pending state is cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3 : {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequestCode = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. Then the
	 * sync task is cancelled, the service is unbound and all three receivers are unregistered,
	 * which undoes the setup done in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio113780_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
        }
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// Dropping the cached views makes the next setTitleText and Stopped handler look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	/**
	 * Dialog 2 inflates a fresh view and keeps it in trackInfoView, so that onPrepareDialog and
	 * onSaveInstanceState can reach it, and both OK and cancel clear showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog whose cancellation stops the lookup task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2 : {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
				break;
			}
		
			case 3 : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the task also clears the pending item, so a later preparation
						// of dialog 3 only removes the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
					
				});
				break;
			}

			default : {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Ads are refreshed, then the manager's status decides what happens: EXPANDED triggers a fresh
	 * expansion and SAVED reloads the file with a one-day maximum age. Any other status leaves the
	 * current playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.refresh();
		    PlaylistStatus status = Radio113780_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}
	
	/**
	 * The running info task is cancelled and the service reference is dropped before the
	 * superclass teardown.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share action is pinned to the toolbar when shareActionVisible, and removed otherwise.
	 * The refresh item stays only when needRefreshAction, and is stored for the animation helpers.
	 * The superclass's three-argument variant completes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// Save refresh menu item to provide access for later
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
		
	});
	
	private boolean titleBlinkVisible = false;
	/**
	 * Replaced in onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. bindingInProgress
	 * is set before each bindService and cleared only in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Created during construction on the main thread, so posted dialog changes run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The content ad is loaded again into the same container that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, content);
	}
	
	//----------------------------------------------------------------------------------------------
	// View.OnClickListener overrides
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Play sends the playlist's current index, or 0 with no playlist. Pause and stop are
		// forwarded as service actions. Previous and next go to the service only when it is
		// playing this playlist; otherwise they move the local cursor and redraw the rows without
		// starting playback.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						// Update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// Update list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap advances the repeat mode in a cycle, from OFF to ONE_TRACK, then to
				// ALL_TRACKS, and back to OFF; with no playlist the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case ALL_TRACKS : {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}

					case OFF : {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK : {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					default : {
						break;
					}
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id holds the row position set in onCreateItemContextMenu; -1 marks an item not
		// added by this screen.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1 : {
				if (ringtoneAllowed) {
					// A ringtone change first needs write settings access;
					// requestSettingsPermission resumes through onActivityResult. Storage
					// permission comes next, and the export runs last.
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			}

			case 2 : {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			}
			
			case 3 : {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			}
			
			// Sharing uses getListeningToText for the chosen row and falls back to the app name
			// when that text is empty. A missing playlist or item shows an error toast instead of
			// opening the share sheet.
			case 4 : {
				if (shareAllowed) {
					// Activity selected
					Intent shareIntent = null;
					int toastText = -1;
					if (playlist != null) {
						AudioItem chosenItem = playlist.getItem(index);
						if (chosenItem != null) {
							String shareText = getListeningToText(chosenItem);
							if (shareText.length() == 0) {
								// No text so note that we're listening to empty.
								shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, toolbarColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							toastText = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						toastText = R.string.error_no_playlist;
					}
					
					// Show error toast if we were unable to handle the item
					if (toastText != -1) {
						Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
					}
					else if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			
			case 6 : {
				if (playlist != null) {
					AudioItem chosenItem = playlist.getItem(index);
					if (chosenItem != null) {
						pendingTrackInfoItem = chosenItem;
						// The chosen item is stored first because preparing dialog 3 reads
						// pendingTrackInfoItem to start the lookup.
						showDialog(3);
					}
				}
				break;
			}
			
			// Download, then play. The play intent carries the index, playlist id, manager prefix
			// and a PendingIntent that reloads the playlist file, and it is wrapped in a
			// PendingIntent for the cache service, passed directly when bound or through a
			// DOWNLOAD intent with AUTOPLAY otherwise. Each PendingIntent gets its own code from
			// RequestCodes.next(), because PendingIntents with equal request codes and matching
			// intents are treated as the same one even if their extras differ.
			case 11 : {
				if (playlist != null) {
					AudioItem chosenItem = playlist.getItem(index);
					if (chosenItem != null && chosenItem.isDownloadable() && ! chosenItem.type.isLiveStream()) {
						int this_track = RequestCodes.next();
						Playlist thisPlaylist = playlist;
						String trackName = chosenItem.title;
						Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null) {
							playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio113780_PlaylistManager.getActionPrefix());
						if (trackName != null && ! trackName.isEmpty()) {
							playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", trackName);
						}
						Intent loadIntent = Radio113780_PlaylistManager.createLoadIntent(this, "Radio113780_playlist.json");
						playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent thisIntent = PendingIntent.getService(this, this_track, playIntent, 0);
						if (thisIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(chosenItem.uri, false, true, thisIntent);
							}
							else {
								Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", chosenItem.uri);
								intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
								intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", thisIntent);
								startService(intent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			
			// Download only. It has the same downloadable and not-live conditions, but no autoplay
			// intent.
			case 12 : {	
				if (playlist != null) {
					AudioItem chosenItem = playlist.getItem(index);
					if (chosenItem != null && chosenItem.isDownloadable() && ! chosenItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(chosenItem.uri);
						}
						else {
							Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", chosenItem.uri);
							intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case 13 : {	
				if (playlist != null && audioCacheService != null) {
					AudioItem chosenItem = playlist.getItem(index);
					if (chosenItem != null) {
						audioCacheService.cancelDownload(chosenItem.uri);
					}
				}
				break;
			}
			
			case 14 :
			case 15 : {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			// Pausing acts only when the row is the current track of the playlist the service is
			// playing, so a pause on some other row does nothing.
			case 16 : {
				if (audioService != null && playlist != null
						&& (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))) {

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				break;
			}
			
            // Same guard as pause, but sends the stop action.
            case 17 : {
				if (audioService != null && playlist != null
						&& (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))) {

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				break;
			}
			
			// For the current track the position seeks back to 0 and the cached size is zeroed.
			// For any other row only the cached size is zeroed, which needs the cache service. The
			// rows are redrawn only if something changed.
			case 18 : {
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// Reset player position
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			
			// Deletes the cached copy, through the bound cache service or else through a DELETE
			// intent.
			case 19 : {
				if (playlist != null) {
					AudioItem thisItem = playlist.getItem(index);
					if (thisItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(thisItem.uri);
						}
						else {
							Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", thisItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			
			// Unknown groups go to the superclass. Every handled group returns true, even when its
			// guard skipped the action.
			default : {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.refresh) {
			// Save current list position before refreshing
			saveListPosition();
			expandPlaylist();
			handled = true;
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (itemId == R.id.share) {
			// Use Share Intent
			String shareText = "";
			// While the service is active, the share text is its now-playing text, unless that is
			// the no_track string, with the current remote item's uri appended. Otherwise the
			// playlist's current item is used, and finally the app name.
			if (audioService != null && audioService.isActive()) {
				String titleText = audioService.getNowPlayingText();
				if (titleText != null && titleText.length() > 0
						&& ! titleText.equals(getString(R.string.no_track))) {
					// Got title text
					shareText = getString(R.string.listening_to, titleText);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getListeningToText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				// No track has been played, so note that we're listening to
				// empty.
				shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, toolbarColor));
			}
			// Create the share intent and start the share activity
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			// Both shuffle entries leave handled false, so after the mode change the item also
			// reaches the superclass.
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
		}
		else if (itemId == R.id.repeat_mode_off) {
			// The repeat entries act only with a playlist; otherwise the superclass gets the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
		}
		
		if (! handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	//----------------------------------------------------------------------------------------------
	// Broadcast receivers
	//----------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
		}
	}

	/**
	 * The task and pending item are cleared right away, and the dialog work is posted. When
	 * metadata is present the title gains the song title after two line separators, and the stream
	 * text lists online or offline status (status 0 means offline), then listeners, peak, maximum
	 * and bitrate, one per line. Empty metadata is recognised by identity with
	 * StreamMetadata.empty().
	 */
	private void showTrackInfo(final AudioItem item,
							   final StreamMetadata metadata) {

		// Remove the "fetching info" dialog and show the info dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Hide the getting info dialog
					removeDialog(3);
					String title = "";
					String shoutcast = "";
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Got some title text, so set the title
							title = item.title + lineSep + lineSep + metadata.getSongTitle();
						}
						else {
							title = item.title;
						}
						shoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline
								: R.string.metadata_status_online) + lineSep
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ lineSep
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						// Could not get metadata
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
			}
			});
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * repeat OFF and the current shuffle order, sync it into the service and refresh the list.
	 * LOADED also saves it and updates the playback UI, while EXPANDED stops the refresh
	 * animation. NOT_LOADED triggers an expansion, and an ERROR with ERROR_EXPANDING status stops
	 * the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the broadcasts of the playlist manager.
		 * 
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Set up UI with new data
				boolean isSavedPlaylistSame = audioService != null
				        && (audioService.getPlaylist() == null
				                || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio113780_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.playbackOrder = shuffle;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// Save playlist into Activity file storage
					savePlaylist();
					
					if (isSavedPlaylistSame) {
						// Set new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// The audio is paused, so start the blinker.
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
					}
				}
			}
			else if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Re-expand the playlist
				expandPlaylist();
			}
			else if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Set up UI with new data
				boolean isSavedPlaylistSame = audioService != null
				        && (audioService.getPlaylist() == null
				                || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio113780_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.playbackOrder = shuffle;
					syncServicePlaylist(playlist);
					refreshList();

					if (isSavedPlaylistSame) {
						// Set new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus, so the STATUS extra must hold one.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING : {
							stopRefreshAnimation();
							break;
						}

						default : {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback never changes these controls.
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
				intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name, because valueOf throws for null or
				// unknown strings.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// Preparing shows the now-playing text, shows the pause button, stops the
					// blinking and resets the progress to 0:00.
					case Preparing : {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkRunnable != null && currentTimeView != null) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					
					case Playing : {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkRunnable != null && currentTimeView != null) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					
					case Paused : {
						updatePlayPauseButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;
					}
					
					case Stopped : {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunnable != null && currentTimeView != null) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless the title already reads
						// no_track.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					
					default : {
						break;
					}
				}
				// Rows are redrawn after every state change so the adapter can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is shown as text even when the seek bar has not been looked
				// up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While stopped, a real title is blanked unless
				// the status already reads no_track, which keeps the title empty after a stop.
				String titleText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& ! statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
				}
				setTitleText(titleText);
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
				String errorStr = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
				if (errorStr != null) {
					setTitleText(errorStr);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
							  Intent intent) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// Class CacheSyncTask
	//----------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask<Void, Boolean, Boolean> {

		Radio113780 activity = null;
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (! isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// A track counts as playing only when this playlist is the service's;
					// otherwise aItem is the empty item, so no row matches it.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem aItem = isPlaylistPlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int trackPosition = 0; trackPosition < len && (! isCancelled()); trackPosition++) {
						AudioItem thisItem = activity.playlist.getItem(trackPosition);
						if (thisItem == null) {
							continue;
						}
						String filename = thisItem.uri;
						boolean isThisItem = thisItem.matches(aItem);
						if (activity.audioCacheService.hasItem(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							// A pinned entry is unpinned when storage is missing or its file no
							// longer exists.
							if (cacheItem.pinned) {
								// See if the saved copy is still available
								if (! storageAvailable || ! activity.isAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(filename, false);
									result = true;
								}
							}
							else {
								// An unpinned entry marked DOWNLOADED returns to NONE if its file
								// is gone, or becomes pinned if the file exists; either way the
								// row changes.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if download is still available
									if (! storageAvailable || ! activity.isAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setItemFlag(filename, true);
									}
									result = true;
								}
							}
							final CacheItem.CacheState currentState = cacheItem.state;
							// Rows still marked QUEUED are queued again only while downloads are allowed, and only if
							// they are downloadable and not a live stream.
							if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
								if (thisItem.isDownloadable() && ! thisItem.type.isLiveStream()) {
									activity.audioCacheService.download(thisItem.uri);
								}
							}
							else if (currentState == CacheItem.CacheState.PLAYING
									|| currentState == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current track is set to STOPPED.
								if (! isPlaylistPlaying || ! isThisItem) {
									// Not playing this track, so mark it stopped
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// The current track's row is set to STREAMING or PLAYING from the
						// service's state, or to PAUSED when paused.
						if (isPlaylistPlaying && isThisItem) {
							// Set as playing
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									result = true;
								}
								else {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									result = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								// Set as paused
								activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else {
					// Without a service only the disk checks run; the queue and playback states
					// are left as they are.
					int len = activity.playlist.size();
					for (int trackPosition = 0; trackPosition < len && (! isCancelled()); trackPosition++) {
						AudioItem thisItem = activity.playlist.getItem(trackPosition);
						if (thisItem == null) {
							continue;
						}
						String filename = thisItem.uri;
						if (activity.audioCacheService.hasItem(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							if (cacheItem.pinned) {
								// See if the saved copy is still available
								if (! storageAvailable || ! activity.isAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(filename, false);									
									result = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if download is still available
									if (! storageAvailable || ! activity.isAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setItemFlag(filename, true);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return result;
		}
		
	}

	//----------------------------------------------------------------------------------------------
	// onActivityResult override
	//----------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 comes from the write settings screen. Access is checked again with
		// canWriteSettings rather than trusting resultCode, and when access is granted and a
		// request is pending it continues to the storage permission stage.
		if (requestCode == 50) {
			// Check if write settings permission was granted and we have
			// pending request code and index
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1
						&& pendingPermissionIndex != -1) {
					requestRingtonePermission(pendingPermissionRequestCode,
							pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	//----------------------------------------------------------------------------------------------
	// Telephony check
	//----------------------------------------------------------------------------------------------
	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE means no
		// phone features.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	//----------------------------------------------------------------------------------------------
	// Service connections
	//----------------------------------------------------------------------------------------------
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Restart blinker if paused
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
			}
			if (playlist != null && audioService != null) {
				// Get playlist from AudioService
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(svcPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Example: the service is paused on this same playlist, so canAutoPlay is false
				// and the paused session is kept; when it is stopped, canAutoPlay is true.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					// Automatically play selected track
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					// Automatically play first track
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect the service is pointed at the shared audio_cache.dat file, and mergeAndDelete is
	 * then called with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio113780_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			serviceCallback = null;
		}
	};
	
	/**
	 * Each run shows the service position, with -1 shown as 0:00. While playback continues it
	 * schedules itself again after 1000 ms, on the seek bar when present or else on the time view.
	 * Once playback stops, the chain stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// We're still playing, so post delayed
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// We're still playing, so post delayed
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

    // ---------------------------------------------------------------------------------------------------
    // Track info
    // ---------------------------------------------------------------------------------------------------
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of dialog 2. They are filled by the lookup callbacks
     * or by showTrackInfo and saved across recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is pending; preparing dialog 3 reads it, and completion or
     * cancellation clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written by a lookup callback on any thread is visible to later reads. It
     * is also saved in instance state as LastBad7Html.
     */
    volatile String lastBadHtml;
    private MetadataLoader serviceCallback;

    // ---------------------------------------------------------------------------------------------------
    // Expandable playlist
    // ---------------------------------------------------------------------------------------------------
    private boolean playlistExpandable;
    private boolean retainingInstance;

    // ---------------------------------------------------------------------------------------------------
    // Progress control
    // ---------------------------------------------------------------------------------------------------
    private MenuItem refreshMenuItem;
    /**
     * Set when an animation is requested before the refresh item exists.
     */
    private boolean progressRunning;

    // ---------------------------------------------------------------------------------------------------
	// Playback service communication
	// ---------------------------------------------------------------------------------------------------
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

	// Color of the player control icons
	int toolbarIconColor = -536870913;

	// Color of the player control text
	int toolbarTextColor = -536870913;

	/**
	 * With -1 the icon color comes from the toolbar theme's text color when that theme attribute
	 * resolves; otherwise the given color is used. toolbarTextColor is derived from the theme's
	 * accent color but only stored, while the play, pause and stop icons and the title and time
	 * texts all take toolbarIconColor.
	 */
	private void applyToolbarColor(int iconColor) {
		if (iconColor == -1) {
			// Use the color of the toolbar theme
			int backTheme = ThemeUtils.getThemeResId(this, com.LorbeTix.MusicSince50.R.attr.toolbar_theme);
			if (backTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, backTheme));
				toolbarIconColor = iconColor;
			}
		} else {
			// Specific color specified
			toolbarIconColor = iconColor;
		}

		toolbarTextColor = toolbarIconColor;
		int backTheme = ThemeUtils.getThemeResId(this, com.LorbeTix.MusicSince50.R.attr.toolbar_theme);
		if (backTheme != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, backTheme), toolbarIconColor);
		}

		ImageView imageView = (ImageView) findViewById(com.LorbeTix.MusicSince50.R.id.play);
		if (imageView != null) {
			// SRC_IN replaces each icon pixel's color with the tint while keeping the icon's alpha
			// shape.
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.LorbeTix.MusicSince50.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(com.LorbeTix.MusicSince50.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(com.LorbeTix.MusicSince50.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		imageView = (ImageView) findViewById(com.LorbeTix.MusicSince50.R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is reported and this
	 * playlist is the service's, so any other case shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean playable = isPlaying
				&& isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.LorbeTix.MusicSince50.R.id.play);
		}
		if (playButton != null) {
			if (playable) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.LorbeTix.MusicSince50.R.id.pause);
		}
		if (pauseButton != null) {
			if (playable) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	// Refreshes title, time and buttons from the audio service
	private void updatePlaybackUi() {
		// Does nothing unless the service is playing this playlist. The title is set only when the
		// cached title view was cleared, by playTrack or onStop. While playing, the progress
		// ticker is started.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    /**
     * True whenever the service holds a playlist that is the same as ours, even if it is stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist is published through the static setter before the SAVE intent is sent, so it is
     * in place when the manager handles the request.
     */
    private void savePlaylist() {
        // Save playlist using the playlist manager.  Do it in the background.
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.SAVE", null, this, Radio113780_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113780_playlist.json");
        Radio113780_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the screen expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.LOAD", null, this, Radio113780_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113780_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

}
