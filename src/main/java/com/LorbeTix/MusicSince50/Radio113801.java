/*
 * Shows a radio playlist and lets the user play, pause, stop and step through its streams through
 * a bound AudioService. It also offers per-track actions: track info, sharing, downloading and
 * setting a track as a system sound. The playlist is built from resource arrays in onCreate or,
 * when expandable, loaded or expanded by Radio113801_PlaylistManager, whose answers arrive as
 * local broadcasts at PlaylistManagerReceiver. The service is bound in onStart and released in
 * onStop; whichever of playlist and service arrives second starts any pending auto-play.
 * AudioServiceReceiver keeps the title, time text, blink timer and play/pause buttons in step with
 * the service, and permission flows park the requested action in pendingRequestCode and
 * pendingTrackIndex until the system answers.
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
 * Serves as its own click listener for the player buttons and as the playlist adapter's row-click
 * and context-menu listener; refreshPlaylistView passes this activity into the adapter.
 */
public class Radio113801 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not yet read; onCreate fills it from ColorHelper.getThemeIndex, and both share
	 * actions pass it to ColorHelper.getAppName for their fallback text.
	 */
	int themeIndex = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A permission flow in progress keeps the requested action (one of the REQUEST_CODE__ sound
	 * codes) and the track index in these two fields; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	private CacheSyncTask cacheTask;
	private static boolean firstLaunch = true;
	/**
	 * True when Playlist.isExpandable reports that the resource tracks need expanding; it decides
	 * between loading and saving through PlaylistManager and building the playlist directly in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start not opened from a notification; it asks for track 0 to play once
	 * both playlist and service are ready.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation was requested before the options menu existed;
	 * onCreateOptionsMenu starts the animation then, and the flag survives recreation through the
	 * saved state.
	 */
	private boolean refreshInProgress;
	private boolean refreshNeeded;		// TRUE if the refresh menu item is shown.
	private View trackInfoView;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launching Intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It wins over autoPlayPending and is cleared by whichever of refreshPlaylistView
	 * and onServiceConnected first has both playlist and service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The playlist shown in the list. onServiceConnected may swap it for the service's own
	 * instance, and the manager's shared playlist replaces it on load or expand, so references
	 * kept elsewhere can go stale.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, so
	 * it can be saved and restored across recreation.
	 */
	private String statusText;
	private TextView timeText;
	private TextView titleText;
	private MetadataLoader metadataLoader;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;
	// The "playColor" fills the play button, track title, etc.; the "accentColor" is the
	// play color blended with the toolbar theme.
	private int playColor = -536870913;
	private int accentColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set as soon as onStart calls bindService and cleared in onStop, so onStart does not bind a
	 * second time while the first connection is still pending.
	 */
	private boolean bindRequested = false;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioService audioService;
	/**
	 * On connection the steps run in this order: take the service, refresh the now-playing UI,
	 * stop the blink for a paused service, reconcile the two playlists, then start any pending
	 * auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder typeBinder) {
			// Get the service instance.
			ServiceBinder binder = (ServiceBinder) typeBinder;
			// The binder holds a reference to the service; if it yields null, the playlist and
			// auto-play steps below are skipped.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// If AudioService is playing this playlist, update this activity's UI.
			updateNowPlaying();

			if ((null != audioService) && isPlayingThisPlaylist()) {
				// A paused service shows a steady time text, so the blink that the other playback
				// states start is stopped here.
				if (AudioService.PlaybackState.Paused == audioService.getState()) {
					if (null != blinkTimer) {
						blinkTimer.stop();
					}
				}
			}

			if ((null != playlist) && (null != audioService)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this playlist, with auto-play
				// off, so nothing starts until a track is chosen.
				if ((null == servicePlaylist) || (0 == servicePlaylist.size())) {
					// Tell AudioService to play this playlist.
					audioService.setPlaylist(playlist);
					// Player type 3 is set every time this activity hands the service its
					// playlist, matching the PLAYER_TYPE extra in its play and start intents.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Start using the service's playlist.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If the caller asked for playback of a specific track, begin playing it now.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A specific track wins over the generic track-0 request; both are cleared so the
				// request runs once, and the early return skips the track-0 branch.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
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
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Holds cacheService for CacheSyncTask and the download, cancel, restart and delete menu
	 * actions; while it is null most of those actions send an Intent to AudioCacheService instead.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder typeBinder) {
			// Get the service instance.
			ServiceBinder binder = (ServiceBinder) typeBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Runs on each connection: selectFile is given the shared cache file name first, then
			// mergeAndDelete receives this activity's own cache file name.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio113801_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// metadataLoader is cleared together with the binding.
			metadataLoader = null;
		}
	};

	// Toggles the visibility of the time text.
	private boolean blinkVisible = false;
	/**
	 * BlinkTimer runs this on each tick while started; the state-change handler starts it and
	 * makes the time visible right after, and the paused paths stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (null != timeText) {
				// Flip between visible and invisible.
				timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// With blinkVisible starting false, the first tick hides the text and the next one
				// shows it again, alternating on every tick after that.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * @return The "listening to" text for the given track, with its album, artist and year
	 * in parentheses when available.
	 */
	private String describeTrack(AudioItem item) {
		// The listening_to format always receives the built text as its argument, so a null item
		// or one with neither title nor uri still yields that format with an empty string.
		final int nameUnknown = R.string.listening_to;
		String trackText = "";

		// Specify the track name.
		if (null != item) {
			if ((null != item.title) && (item.title.length() > 0)) {
				String title = item.title;

				// Get the album name.
				String album = item.album;
				boolean isAlbumAvailable = ((null != album) && (album.length() > 0));

				// Get the track's artist-name.
				String artist = item.artist;
				boolean isArtistAvailable = ((null != artist) && (artist.length() > 0));

				// Get the track's year.
				String year = item.year;
				boolean isYearAvailable = ((null != year) && (year.length() > 0));

				// Add the album, artist and/or year in parentheses.
				if (isAlbumAvailable || isArtistAvailable || isYearAvailable) {
					// Worked example: title Song, album A, no artist, year 1999 gives Song (A,
					// 1999); with only artist B it gives Song (B); with album, artist and year all
					// present, Song (A, B, 1999).
					title = title + " (";

					if (isAlbumAvailable) {
						title = title + album;
						if (isArtistAvailable) {
							title = title + ", " + artist;
						}

						if (isYearAvailable) {
							title = title + ", " + year;
						}
					} else if (isArtistAvailable) {
						title = title + artist;
						if (isYearAvailable) {
							title = title + ", " + year;
						}
					} else if (isYearAvailable) {
						title = title + year;
					}

					title = title + ")";
				}

				// Remote items get their uri appended after a space, so Song (A) becomes Song (A)
				// followed by the address; local items show only the title text.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					trackText = title + item.uri;
				} else {
					trackText = title;
				}

			} else if ((null != item.uri) && (item.uri.length() > 0)) {
				// With no title, the uri alone is used, whether the item is local or remote.
				trackText = item.uri;
			}
		}

		return getString(nameUnknown, trackText);
	}

	/**
	 * Entry point once WRITE_SETTINGS is known to be allowed; it then needs
	 * WRITE_EXTERNAL_STORAGE. When that is granted it acts at once, otherwise the request code and
	 * track wait in the pending fields for onRequestPermissionsResult.
	 */
	private void saveAsSound(int requestCode, int trackIndex) {
		// Ask for storage permission.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED) {
			// Each request code maps to one RingtoneManager type; any other code does nothing,
			// though the pending fields are still cleared afterwards.
			switch (requestCode) {
				case REQUEST_CODE__RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE__NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE__ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// Android returns true here after an earlier denial, so an explanation dialog is shown
			// before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// One listener serves both buttons of showRationaleDialog, so the button
						// id decides: OK requests the permission with the stored request code,
						// anything else drops the pending action.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio113801.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showRationaleDialog(message, positiveListener, cancelListener);
			} else {
				// The answer arrives in onRequestPermissionsResult under requestCode, which then
				// uses pendingTrackIndex to find the track.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
	}

	/**
	 * Asks PlaylistManager to load the saved JSON file, passing maxAge in milliseconds; the answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// Invoke PlaylistManager as a service.
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.action.LOAD", null, this, Radio113801_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113801_playlist.json");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Text for the track-info dialog. showTrackInfo or the tag callback fills these fields,
	 * onPrepareDialog copies them into the views, and they are saved in instance state so the
	 * dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's content, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * True from when the info dialog is requested until OK or cancel closes it; onPrepareDialog
	 * fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown, cleared
	 * when results arrive, on cancel or on failure, and saved as a Parcelable in instance state.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Running info request, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last stream whose metadata request failed with code -3 or -1. It is declared
	 * volatile, written in the metadata error callback and read when deciding whether to fetch
	 * again.
	 */
	volatile String lastBadHtml;

	/**
	 * Called from the metadata callbacks. The task fields are cleared at once, while the dialog
	 * work is posted to handler, which belongs to the UI thread, so dialogs are only touched
	 * there.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss the "Getting info..." progress dialog, if it's visible.
					removeDialog(DIALOG_PENDING_FILE_INFO);

					// StreamMetadata.empty() is compared by reference, so only null or that exact
					// instance counts as having no metadata.
					if ((null != metadata) && (metadata != StreamMetadata.empty())) {
						String lineEnd = System.getProperty("line.separator");

						// Set the title...
						trackInfoTitle = (metadata.getSongTitle().length() > 0)
								? item.title + lineEnd + lineEnd + metadata.getSongTitle()
								: item.title;

						// Example title: station Radio One with song Blue gives Radio One, two
						// line breaks, then Blue; an empty song title leaves just the station
						// name.
						String shoutcastFormat;
						if (metadata.status != 0) {
							shoutcastFormat = getString(R.string.metadata_status_online);
						} else {
							shoutcastFormat = getString(R.string.metadata_status_offline);
						}
						shoutcastFormat += lineEnd;

						// The metadata section is built as five lines: online or offline status,
						// current and unique listeners, peak, maximum and bitrate, each followed
						// by the platform line separator except the last.
						trackInfoShoutcast = shoutcastFormat;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += lineEnd;

						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						trackInfoShoutcast += lineEnd;

						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						trackInfoShoutcast += lineEnd;

						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams carry no artist, album or year here, so those fields are cleared and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses the managed dialog and calls onPrepareDialog, which copies
					// these fields into its views.
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener is attached to OK and Cancel, so callers must switch on the button
	 * id; closing with back or outside the dialog goes to cancelListener instead.
	 */
	private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows Pause only when the caller says playback is active and the service holds this
	 * playlist, otherwise Play. Example: while another playlist plays, isPlaying is false and Play
	 * stays visible.
	 */
	private void updatePlayPauseButtons(boolean preferStoppedButton) {
		// If AudioService is playing this playlist, swap the Play and Pause buttons.
		boolean isPlaying = preferStoppedButton && isPlayingThisPlaylist();

		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// For saving and restoring the lastBadHtml member.
	private static final String STATE_KEY__LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * True for a non-null address that differs from the last failed one; null never counts as new.
	 * Example: after a failure on address X, asking again for X gives false and the dialog opens
	 * without a fetch.
	 */
	private boolean isNewBadHtml(String fileRef) {
		boolean isNew = (null != fileRef) && !fileRef.equals(lastBadHtml);

		return isNew;
	}

	/**
	 * Returns TRUE if the cache service has a file on disk for the given cache filename.
	 */
	private boolean isCachedFileAvailable(String filename) {
		// The checks short-circuit, so with no cache service or an empty name no file path is
		// built or tested.
		return (null != cacheService) && (null != filename) && (filename.length() > 0) &&
				new File(cacheService.getItemPath(filename)).exists();
	}

	/**
	 * Reconciles each playlist item's cache entry with the disk and with the service's playback
	 * state, returning whether anything changed so onPostExecute can redraw the list. Its activity
	 * field must be assigned before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio113801 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Brings the cache states of the playlist's items up to date.
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;

			if ((null != currentPlaylist) && (null != activity.cacheService)) {
				// Storage and download availability are read once per run, not per item.
				boolean storageAvailable = isStorageMounted();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (null != activity.audioService) {
					// When the service holds another playlist, the current track is
					// AudioItem.empty() and isSamePlaylist is false, so the active-track update
					// below is skipped for every item.
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					updated = false;
					// The loop also stops as soon as the task is cancelled, as onStop does.
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (null != item) {
							String trackUrl = item.uri;
							boolean isSameTrack = item.matches(currentTrack);

							if (activity.cacheService.hasItem(trackUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								// A pinned entry loses its pin when external storage is gone or
								// its cached file no longer exists.
								if (cacheItem.pinned) {
									// If the pin is set, is there still a cached file available?
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(trackUrl, false);
										updated = true;
									}
								} else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
									// If the file is downloaded, is there still a cached file available?
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										// A downloaded, unpinned entry gains the pin when its file
										// is present and otherwise falls back to NONE; both
										// outcomes count as an update.
										activity.cacheService.setItemFlag(trackUrl, true);
									} else {
										activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (downloadAllowed && (CacheItem.CacheState.QUEUED == state)) {
									// Start the queued download.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (((CacheItem.CacheState.PLAYING == state) ||
										(CacheItem.CacheState.STREAMING == state)) &&
										(!isSamePlaylist || !isSameTrack)) {
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track in this playlist is marked STOPPED.
									activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// If the current track is active, update its status.
							if (isSamePlaylist && isSameTrack) {
								CacheItem.CacheState newState;
								// The active track becomes STREAMING or PLAYING while the service
								// plays and PAUSED while paused; in any other state continue
								// leaves it and the update flag unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(trackUrl, newState);
								updated = true;
							}
						}
					}
				} else {
					// Without a bound audio service only pins and downloaded entries are checked,
					// and entries that need no change skip the update flag through continue.
					int trackCount = activity.playlist.size();
					updated = false;
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (null != item) {
							String trackUrl = item.uri;
							if (activity.cacheService.hasItem(trackUrl)) {
								CacheItem cacheItemData = activity.cacheService.getItem(trackUrl);
								if (cacheItemData.pinned) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItemData.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(trackUrl, false);
								} else {
									if (CacheItem.CacheState.DOWNLOADED != cacheItemData.state) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItemData.fileName)) {
										activity.cacheService.setItemFlag(trackUrl, true);
									} else {
										activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.cacheService;
			}

			// Returned as a Boolean that onPostExecute casts back and unboxes.
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean update = (Boolean)object;
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && update && (null != activity.playlistView)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Records the text first, so it is saved even when the title view cannot be found; the view is
	 * looked up lazily because onStop drops the reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (null == titleText) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (null != titleText) {
			titleText.setText(title);
		}

	}

	/**
	 * Null or empty text shows nothing; a single Toast is created once and reused, so each new
	 * message replaces the text of the previous one.
	 */
	private void showToast(String text) {
		if ((null != text) && (text.length() > 0)) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means none: the text color of the toolbar theme is used when that attribute
	 * resolves, otherwise playColor keeps its previous value. The play, pause and stop icons are
	 * tinted with SRC_IN, and the title and time texts take playColor.
	 */
	private void applyThemeColor(int swatch) {
		if (-1 == swatch) {
			// No swatch: take the color from the toolbar-theme attribute (if any).
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != theme) {
				swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				playColor = swatch;
			}
		} else {
			playColor = swatch;
		}
		// accentColor starts as playColor so it holds a value even when no toolbar theme is found;
		// with a theme it is the blend from ThemeUtils.getAccentColor.
		accentColor = playColor;

		// Blend the play color with the toolbar theme.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != theme) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), playColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (null != playIcon) {
			playIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (null != pauseIcon) {
			pauseIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (null != trackTitle) {
			trackTitle.setTextColor(playColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (null != currentTime) {
			currentTime.setTextColor(playColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (null != stopIcon) {
			stopIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for ringtones; the first failing check shows a long toast. Passing all of them
	 * starts SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isStorageMounted()) {
			if (null != playlist) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (null != audioItem) {
					// Live streams can't be set as a sound.
					if (audioItem.type.isLiveStream()) {
						String errorText = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
						Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
					} else {
						// Devices without telephony can't ring.
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// The device has no external storage.
			int messageId = R.string.unable_to_set_no_external_storage;
			String errorText = getString(messageId, soundTypeName(type));
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (null == timeText) {
			timeText = (TextView)findViewById(R.id.time_current);
		}
		if (null != timeText) {
			timeText.setText(text);
		}
	}

	/**
	 * The playlist's current index moves first; the item itself comes from the adapter, and with
	 * no adapter item or no service nothing is sent to the service.
	 */
	private void playTrack(int trackIndex) {
		// Tell the playlist to move to the current track.
		if (null != playlist) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the selected media item from the current playlist.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = (null != adapter) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if ((null != audioItem) && (null != audioService)) {
			// Tell AudioService to play this playlist at the currently selected track.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The play intent carries the track index; when no binding exists it also serves for
			// bindService, after which onServiceConnected refreshes the UI.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing titleText makes updateNowPlaying fetch the service's now-playing text
			// again, since it only sets the title while that view reference is null.
			titleText = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
	 */
	private String soundTypeName(int type) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return getString(resId);
	}


	/**
	 * Called when the RecyclerView notifies us that a row was clicked.
	 */
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when the RecyclerView asks for the context menu of a row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The row position becomes each item's id, so onContextItemSelected reads it back as the
		// track index, while the group id picks the action: 6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share. With the flags as initialised in this class, only share and, for a
		// non-null item, info are added.
		if ((null != playlist) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (null != audioItem) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone also needs a phone radio, besides the flag.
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

	// Name used for Analytics events.
	private static String getEventName() {
		// Returns radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Tells PlaylistManager to expand this activity's playlist from its resources and to save
	 * it when done.
	 */
	private void expandPlaylist() {
		// Sets a playlist without tracks as the manager's shared playlist and passes the four
		// resource array ids; with SAVE_AFTER_EXPANDING the manager also writes the result to the
		// JSON file that loadPlaylist reads.
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113801_PlaylistManager.class);

		// Share the playlist with PlaylistManager.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Name, order, repeat mode and id match what onCreate uses when it builds the playlist
		// directly, so both routes yield playlists with the same id.
		builder.name = "Radio113801/radio_playlist_27";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio113801_PlaylistManager.setSharedPlaylist(builder.build());

		// Include the data needed to expand the playlist.
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113801_track_files);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113801_track_titles);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113801_track_descriptions);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113801_track_types);

		// Tell PlaylistManager to save the playlist when expanding is complete.
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113801_playlist.json");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
		// status stops it.
		startRefreshAnimation();
	}

	/**
	 * Updates the UI with the current audio playlist.
	 */
	private void refreshPlaylistView() {
		// Without a list view nothing happens, including the auto-play handling below.
		if (null == playlistView) {
			return;
		}

		// If the playlist adapter hasn't been set up yet, create it; otherwise hand it the playlist.
		if (null == playlistView.getAdapter()) {
			// The activity is passed as each of the first three constructor arguments, followed by
			// the playlist and the row layout.
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_radio113801);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore our previous scroll position.
		restoreListPosition();

		// Start any requested auto-play.
		if (null != playlist && null!= audioService) {
			// Auto-play runs here only when the service is already bound; otherwise
			// onServiceConnected does it. Example: the playlist is built in onCreate before
			// binding completes, audioService is null, and the request waits for the connection.
			boolean isPlayerPreparing;
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
				isPlayerPreparing = audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist);
				if (isPlayerPreparing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
				isPlayerPreparing = audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist);
				if (isPlayerPreparing) {
					playTrack(0);
				}
			}
			// Reached only after a request was handled, so each request fires at most once whether
			// or not the service was free to play it.
			autoPlayPending = false;
		}
	}

	// Preference values for saving and restoring modes.
	private static final String PREF_FN_APP = "com.LorbeTix.MusicSince50.AudioActivity";

	/**
	 * Returns the private preferences file named by PREF_FN_APP, separate from the activity-only
	 * file that getPreferences gives for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_FN_APP, MODE_PRIVATE);
		return sharedPreferences;
	}

	/**
	 * Applies the order to this playlist and to the service's playlist, which may be separate
	 * objects, then stores its enum name under PLAYLIST_MODE with a blocking commit. The toast
	 * shows only for non-empty text, so the menu callers pass null.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder mode, String confirmMessage) {
		// Tell the playlist that it has new mode settings.
		if (null != playlist) {
			playlist.playbackOrder = mode;
		}

		// Apply the same mode to the service's playlist.
		Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != servicePlaylist) {
			servicePlaylist.playbackOrder = mode;
		}

		// Write the settings to preferences so that they can persist across activity changes.
		SharedPreferences prefs = getAppPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((null != confirmMessage) && (confirmMessage.length() > 0)) {
			showToast(confirmMessage);
		}
	}

	/**
	 * The result is SEQUENTIAL, the value the local variable is initialised to.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder preferredMode = Playlist.PlaybackOrder.SEQUENTIAL;

		if (null == preferredMode) {
			if (null != playlist) {
				preferredMode = playlist.playbackOrder;
			} else if (null != audioService) {
				// Get the current mode from the service.
				preferredMode = audioService.getPlaybackOrder();
			} else {
				preferredMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return preferredMode;
	}

	private static final String PREF_KEY__LIST_INDEX = "listIndex";

	/**
	 * The repeat mode goes to the service through its setter, to this playlist's field and to
	 * REPEAT_MODE in the app preferences; a later load or expand broadcast resets the playlist
	 * field to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String confirmMessage) {
		// Tell the service that the user has changed the current repeat mode.
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}

		// Revise the repeat mode in the playlist.
		if (null != playlist) {
			playlist.repeatMode = mode;
		}

		// Write the settings to preferences so that they can persist across activity changes.
		SharedPreferences prefs = getAppPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a confirmation message.
		if ((null != confirmMessage) && (confirmMessage.length() > 0)) {
			showToast(confirmMessage);
		}
	}

	/**
	 * Restore the current scroll position for the audio file list.
	 */
	private void restoreListPosition() {
		// Reads listIndex from the activity's own preferences, defaulting to 0, and scrolls there;
		// without a layout manager nothing moves.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int listIndex = prefs.getInt(PREF_KEY__LIST_INDEX, 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the current scroll position for the audio file list.
	 */
	private void saveListPosition() {
		if (null != layoutManager) {
			// Uses the first fully visible row; when none is fully visible RecyclerView reports
			// NO_POSITION and 0 is stored. Example: rows 3 to 9 on screen with row 3 partly cut
			// off gives 4.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt(PREF_KEY__LIST_INDEX, listIndex);
					// The playlist's player state name and current index are stored next to it
					// under playerState and currentTrack.
					if (null != playlist) {
						editor.putString(PLAYLIST_KEY__STATE, playlist.playerState.name());
						editor.putInt(PLAYLIST_KEY__INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns TRUE if the current playlist is the same one that's playing in AudioService.
	 */
	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds a playlist that isSameAs this one, including while the
		// service is stopped or paused; callers check the playback state separately.
		boolean isPlaying = (null != audioService) && (null != playlist) &&
				playlist.isSameAs(audioService.getPlaylist());

		return isPlaying;
	}

	/**
	 * Makes the service use the given playlist, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Used when a newly loaded or expanded playlist replaces the old one. Callers assign
		// playlist to newPlaylist beforehand, so the matches test compares the service's list with
		// the new one.
		if ((null != audioService) && (null != newPlaylist)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A service list that neither matches nor isSameAs the new one is left
					// untouched, and the method returns without handing the new list over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item there is the service's
					// current item; otherwise that item is looked up in the new list, first with
					// indexOf and then by uri. Example: index 4 but the playing item sits at 2 in
					// the new list, so 2 is selected.
					if ((-1 == trackIndex) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (-1 == trackIndex) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list copies the service's player state so its rows reflect it.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, which then takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Request code for the system write-settings screen; codes 1 to 3 serve both as permission
	 * request codes and as the pending sound action.
	 */
	private static final int REQUEST_CODE__WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE__RINGTONE = 1;
	private static final int REQUEST_CODE__NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE__ALARM_SOUND = 3;

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before API 23 there is no separate write-settings grant, so the answer stays true.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// having no telephony.
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (null != telephonyManager) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = (TelephonyManager.PHONE_TYPE_NONE != phoneType);
		}

		return hasTelephony;
	}

	private static boolean isStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or absent media gives false.
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(storageState);

		return isMounted;
	}

	// Dialog Ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog: onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs before every display.
	 */
	private static final int DIALOG_PENDING_FILE_INFO = 3;

	// Constants for Bundle keys
	private static final String STATE_KEY__SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys written by onSaveInstanceState and read back with the same names in onCreate.
	 */
	private static final String STATE_KEY__GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_KEY__TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_KEY__TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_KEY__TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_KEY__TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_KEY__TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_KEY__TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_KEY__TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_KEY__START_PROGRESS_WHEN_ACTION_IS_READY = "StartProgressWhenActionReady";
	private static final String STATE_KEY__NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_KEY__PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_KEY__STATUS_TEXT = "StatusText";

	private void startRefreshAnimation() {
		// Expands the refresh item's action view and clears the deferred flag because the
		// animation has started.
		if (null != refreshItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			// Start the animation later, in onCreateOptionsMenu.
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		// With no menu item only the flag is cleared, which also cancels a deferred start.
		if (null != refreshItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Updates the UI with the current track's play status, progress and text.
	 */
	private void updateNowPlaying() {
		// Acts only while the service holds this playlist. An active service gives its position,
		// with -1 shown as 0:00, and while playing schedules progressRunnable one second later; an
		// inactive one shows 0:00, and the buttons follow isPlaying.
		if ((null != audioService) && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (null == titleText) {
					// The title is fetched only while the view reference is null, which playTrack
					// and onStop arrange.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String formatted = (-1 != seekPosition) ? TimeFormatter.format(seekPosition) : "0:00";
				setTimeText(formatted);

				if (audioService.isPlaying() && (null != timeText)) {
					// Update playing time about once per second.
					timeText.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	/**
	 * Re-posts itself every 1000 ms while the service plays, on the seek bar when one is known and
	 * otherwise on the time text, and stops rescheduling once playback ends. A position of -1 goes
	 * to the seek bar unchanged and shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (null == audioService) {
				return;
			}

			if (null != seekBar) {
				int seekPosition = audioService.getPosition();
				if (-1 != seekPosition) {
					seekBar.setProgress(seekPosition);
					String formatted = TimeFormatter.format(seekPosition);
					setTimeText(formatted);
				} else {
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Update playing time about once per second.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int seekPosition = audioService.getPosition();
				if (-1 != seekPosition) {
					String formatted = TimeFormatter.format(seekPosition);
					setTimeText(formatted);
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Update playing time about once per second.
					timeText.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// Keys for saving the playlist state.
	private static final String PLAYLIST_KEY__STATE = "playerState";
	private static final String PLAYLIST_KEY__INDEX = "currentTrack";


	@Override
	protected String getActivityTypeForAnalytics() {
		final String activityType = "Radio";
		return activityType;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio113801_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Uses the shared audio_main layout; onCreate inflates the radio-specific controls into
		// its ViewStub.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// While we're showing track-info, update the info items.
		if (DIALOG_TRACK_INFO == id) {
			// Nothing is filled until showingTrackInfo is set and onCreateDialog has inflated
			// trackInfoView.
			if (!showingTrackInfo || (null == trackInfoView)) {
				return;
			}

			// Set the Title text.
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (null != titleTextView) {
				String altText = getString(R.string.track_has_no_title);
				// A null or empty title falls back to the track_has_no_title string.
				String titleText = (null != trackInfoTitle) && (trackInfoTitle.length() > 0) ? trackInfoTitle : altText;
				titleTextView.setText(titleText);
			}

			// Set the Artist heading and text.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider line and text are shown only for non-empty text and
			// set GONE otherwise, so an empty section takes no space; album, year, stream and
			// description follow the same pattern.
			if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
				if (null != artistHeading) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (null != artistLine) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (null != artistTextView) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != artistHeading) {
					artistHeading.setVisibility(View.GONE);
				}
				if (null != artistLine) {
					artistLine.setVisibility(View.GONE);
				}
				if (null != artistTextView) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			// Set the Album heading and text.
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
				if (null != albumHeading) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (null != albumLine) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (null != albumTextView) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != albumHeading) {
					albumHeading.setVisibility(View.GONE);
				}
				if (null != albumLine) {
					albumLine.setVisibility(View.GONE);
				}
				if (null != albumTextView) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			// Set the Year heading and text.
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
				if (null != yearHeading) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (null != yearLine) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (null != yearTextView) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != yearHeading) {
					yearHeading.setVisibility(View.GONE);
				}
				if (null != yearLine) {
					yearLine.setVisibility(View.GONE);
				}
				if (null != yearTextView) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			// Set the stream metadata heading and text.
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
				if (null != shoutcastHeading) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (null != shoutcastLine) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (null != shoutcastTextView) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != shoutcastHeading) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (null != shoutcastLine) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (null != shoutcastTextView) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			// Set the Description heading and text.
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
				if (null != descriptionHeading) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (null != descriptionLine) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (null != descriptionTextView) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// The scroll is posted so it runs after the new text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != descriptionHeading) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (null != descriptionLine) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (null != descriptionTextView) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (DIALOG_PENDING_FILE_INFO == id) {
			// If the user canceled the "Getting Info..." dialog, we don't have a pending track.
			final AudioItem audioItem = pendingTrackItem;
			// With no pending item the progress dialog is removed in a posted runnable, after this
			// prepare call returns, so a cancelled or stale request does not leave it on screen.
			if (null == audioItem) {
				if (null != handler) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PENDING_FILE_INFO);
						}
					});
				}
				return;
			}


			// Live streams get stream metadata from the network; other items get their file tags.
			if (audioItem.type.isLiveStream()) {
				// Don't connect again to a stream whose metadata request failed before.
				if (isNewBadHtml(audioItem.uri)) {
					// Only addresses not recorded as failing are fetched; a repeat of the last
					// failure goes straight to showTrackInfo with empty metadata.
					pendingTrackItem = audioItem;

					// Internet radio streams have stream metadata instead of track info.
					RemoteInfoTask.LoadCallback earlyReturnCallback = new RemoteInfoTask.LoadCallback() {
					    @Override
					    public void onLoaded(StreamMetadata metadata) {
					        showTrackInfo(audioItem, metadata);
					    }

					    @Override
					    public void onError(String url, int code) {
					        // A page without a status line (codes -3 and -1) keeps its address.
					        if (code == -3 || code == -1) {
					            // Only these two codes record the address; after any other error
					            // the same stream is fetched again next time.
					            lastBadHtml = url;
					        }
					        showTrackInfo(audioItem, StreamMetadata.empty());
					    }
					};

					// Asynchronously download the stream metadata.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(earlyReturnCallback);
					trackInfoTask = remoteInfoTask;
					// The task receives the stream address, and both callbacks end in
					// showTrackInfo, which posts its dialog work to handler.
					remoteInfoTask.execute(new String[]{audioItem.uri});
				} else {
					showTrackInfo(audioItem, StreamMetadata.empty());
				}
			} else {
				// The tag callback clears the stream section, keeps the item's title and
				// description, and fills artist, album and year from the result.
				pendingTrackItem = audioItem;
				TrackInfoCallback earlyReturnCallback = new TrackInfoCallback() {
				    @Override
				    public void onTrackInfo(TrackInfo info) {
				        trackInfoTask = null;
				        pendingTrackItem = null;
				        removeDialog(DIALOG_PENDING_FILE_INFO);
				        trackInfoTitle = audioItem.title;
				        trackInfoShoutcast = "";
				        trackInfoDescription = audioItem.description;
				        // A null result leaves artist, album and year empty.
				        trackInfoArtist = info != null ? info.artist : "";
				        trackInfoAlbum = info != null ? info.album : "";
				        trackInfoYear = info != null ? info.year : "";
				        trackInfoScrollY = 0;
				        showingTrackInfo = true;
				        showDialog(DIALOG_TRACK_INFO);
				    }
				};

				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(earlyReturnCallback);
					trackInfoTask = assetInfoTask;
					try {
						// Add the playlist's folder into the path when loading from assets.
						String filename = audioItem.uri;
						// Asset items open from the app's assets with the playlist folder in
						// front. Example: folder sounds and uri a.mp3 open sounds/a.mp3, while a
						// null or empty folder opens a.mp3.
						String folder = playlist != null ? playlist.folder : null;
						if ((null != folder) && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}

						AssetFileDescriptor assetFd = getAssets().openFd(filename);
						assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_PENDING_FILE_INFO);
								}
							});
						}
					}
				} else {
					// All other items are fetched by their address.
					FetchTrackInfoTask fetchTrackInfoTask = new FetchTrackInfoTask(earlyReturnCallback);
					trackInfoTask = fetchTrackInfoTask;
					fetchTrackInfoTask.execute(new String[]{audioItem.uri});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The progress dialog is indeterminate; cancelling it stops the running task, clears
			// the pending track and removes the dialog so the next request builds a fresh one.
			case DIALOG_PENDING_FILE_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// With no task running, the cancel only closes the dialog.
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PENDING_FILE_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								// Closing the dialog by either path ends showingTrackInfo, so it
								// is neither refilled nor restored afterwards.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public void onClick(View view) {
		if (null != view) {
			int viewId = view.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 without a playlist.
			if (viewId == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Prev and Next go to the service only when it holds this playlist; otherwise they
				// only move this playlist's current index and redraw the rows, and with no
				// playlist a toast explains.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.PlaybackOrder newMode;
				String confirmText;

				// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode,
				// then setPlaylistMode stores the choice and shows the confirming toast.
				Playlist.PlaybackOrder currentMode = getShuffleMode();
				if (currentMode == Playlist.PlaybackOrder.SEQUENTIAL) {
					newMode = Playlist.PlaybackOrder.SHUFFLE;
					confirmText = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.PlaybackOrder.SEQUENTIAL;
					confirmText = getString(R.string.audio_shuffle_is_off);
				}

				setPlaylistMode(newMode, confirmText);
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
				// confirming toast; a missing playlist counts as OFF.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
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

	/**
	 * Applies the toolbar swatch colors to the player controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultSwatch, int themeSwatch) {
		// -1 means no default swatch, so the controls keep their background; the theme swatch goes
		// to applyThemeColor, which treats -1 the same way.
		if (defaultSwatch != -1) {
			toolbarColor = defaultSwatch;

			// Use the toolbar color as the background of the player controls.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != musicControls) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(themeSwatch);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the system write-settings screen: if the grant is now present and an
			// action is pending, saveAsSound resumes it and may still ask for storage permission;
			// otherwise the pending action is dropped.
			case REQUEST_CODE__WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((-1 != pendingRequestCode) && (-1 != pendingTrackIndex)) {
						saveAsSound(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE__RINGTONE:
				// An empty grantResults array, as when the request is interrupted, is treated like
				// a denial.
				if ((grantResults.length > 0) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE__NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE__ALARM_SOUND:
				if ((grantResults.length > 0) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared whatever the outcome, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// An id of -1 carries no track index, so the base class handles the item.
		if (-1 == itemId) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// The group id selects the action, and the item id is the track index set in
		// onCreateItemContextMenu.
		if (groupId == 6) {
			// Track Info
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (null != audioItem) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_PENDING_FILE_INFO);
				}
			}
		} else if (groupId == 1) {
			// Set as Ringtone
			if (ringtoneAllowed) {
				// A system sound needs WRITE_SETTINGS first; with it saveAsSound goes on to
				// storage permission, and without it the request is parked while the user visits
				// the settings screen.
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					saveAsSound(REQUEST_CODE__RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE__RINGTONE, itemId);
				}
			}
		} else if (groupId == 2) {
			// Set as Notification Sound
			if (notificationAllowed) {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					saveAsSound(REQUEST_CODE__NOTIFICATION_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE__NOTIFICATION_SOUND, itemId);
				}
			}
		} else if (groupId == 3) {
			// Set as Alarm Sound
			if (alarmAllowed) {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					saveAsSound(REQUEST_CODE__ALARM_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_CODE__ALARM_SOUND, itemId);
				}
			}
		} else if (groupId == 4) {
			// Share with Apps
			if (shareAllowed) {
				Intent intent = null;

				int errorMessage = R.string.error_could_not_get_selected_item;
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (null != audioItem) {
						// Share text is the listening_to line for the track; if it comes out
						// empty, the app name from ColorHelper is used instead.
						String shareText = describeTrack(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					errorMessage = R.string.error_no_playlist;
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}

				if (null != intent) {
					startActivity(intent);
				}
			}
		} else if (groupId == 11) {
			// Download, then play.
			int visibleIndex = itemId;
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(visibleIndex);
				if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Download then play: a PLAY intent for AudioService naming the track, player
					// type, playlist id, manager prefix and title is wrapped in a PendingIntent
					// and given to the cache to fire once the download ends.
					int enqueuePlayRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					// Create a PendingIntent for playing the audio item.
					Intent audioServiceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
					audioServiceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", visibleIndex);
					audioServiceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
					if (null != currentPlaylist) {
						audioServiceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					audioServiceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
							Radio113801_PlaylistManager.getActionPrefix());
					if ((null != trackTitle) && !trackTitle.isEmpty()) {
						audioServiceIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", trackTitle);
					}

					// A second PendingIntent wraps the manager's load intent for the playlist file
					// and travels inside the play intent as an extra.
					Intent playlistIntent = Radio113801_PlaylistManager.createLoadIntent(this, "Radio113801_playlist.json");
					audioServiceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

					// Each PendingIntent gets its own RequestCodes.next() code, so a new request
					// does not reuse an earlier PendingIntent whose intent differs only in extras.
					PendingIntent pendingIntent =
							PendingIntent.getService(this, enqueuePlayRequestCode, audioServiceIntent, 0);
					if (null != pendingIntent) {
						// A bound cache service gets the call directly; otherwise the same request
						// goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set and the
						// PendingIntent attached.
						if (null != cacheService) {
							// Start the download and run the intent when it's complete.
							cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (groupId == 12) {
			// Download.
			int visibleIndex = itemId;
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(visibleIndex);
				if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A plain download uses the bound cache service when present and otherwise a
					// DOWNLOAD intent with AUTOPLAY false.
					if (null == cacheService) {
						Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.download(audioItem.uri);
					}
				}
			}
		} else if (groupId == 13) {
			// Cancel the download.
			int visibleIndex = itemId;
			// Cancelling needs the bound cache service; with none nothing happens.
			if ((null != playlist) && (null != cacheService)) {
				AudioItem audioItem = playlist.getItem(visibleIndex);
				if (null != audioItem) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
		} else if ((groupId == 14) || (groupId == 15)) {
			// Play.
			playTrack(itemId);

			getEventName();
			getActivityTitleForAnalytics();
		} else if (groupId == 16) {
			// Pause.
			int visibleIndex = itemId;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			if ((null != audioService) && (null != playlist) &&
					(playlist.isSameAs(audioService.getPlaylist())) &&
					playlist.isCurrentIndex(visibleIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startService);
			}
		} else if (groupId == 17) {
			// Stop.
			int visibleIndex = itemId;
			if ((null != audioService) && (null != playlist) &&
					(playlist.isSameAs(audioService.getPlaylist())) &&
					playlist.isCurrentIndex(visibleIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startService);
			}
		} else if (groupId == 18) {
			// Restart from the beginning.
			int visibleIndex = itemId;
			if ((null != audioService) && (null != playlist)) {
				boolean restarted = false;
				// For the current track the service seeks to 0 and the cached size is set to 0;
				// any other row only has its cached size reset, which needs the cache service.
				// Rows are redrawn only when something was done.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(visibleIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (null != cacheService) {
						String cacheKey = playlist.getUri(visibleIndex);
						cacheService.setItemSize(cacheKey, 0);
					}

					restarted = true;
				} else if (null != cacheService) {
					String cacheKey = playlist.getUri(visibleIndex);
					cacheService.setItemSize(cacheKey, 0);
					restarted = true;
				}

				if (restarted) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (groupId == 19) {
			// Delete the cached file.
			int visibleIndex = itemId;
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(visibleIndex);
				if (null != audioItem) {
					// Deleting uses the bound cache service or, without one, a DELETE intent to
					// AudioCacheService.
					if (null == cacheService) {
						Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteItem(audioItem.uri);
					}
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Save the user's action & data so we can complete it when/if the user grants
		// permission for this app to change system settings.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page for this package's write-settings grant; the
						// outcome is checked in onActivityResult under
						// REQUEST_CODE__WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
						startActivityForResult(intent, REQUEST_CODE__WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showRationaleDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Switches for the per-track and toolbar actions; as initialised only sharing is on, and
	 * shareActionVisible keeps the share toolbar item in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Created together with the activity on the UI thread, so runnables posted from task callbacks
	 * run there.
	 */
	private final Handler handler = new Handler();

	// The screen rotation when the activity was created.
	private int displayRotation = -1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize the broadcast-manager member.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the Toolbar title.
		setToolbarTitle(R.string.Radio113801_activity_title);

		// Inflate the layout with activity-specific controls.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (null != musicControls) {
			// The radio control layout replaces the stub; NO_ID keeps the ids declared in that
			// layout, and a failed inflate hides the stub.
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (null == inflatedView) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Set up controls.
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		if (null == stopButton) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		// Configure the list view.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so it can skip re-measuring itself when
		// the data changes.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (-1 == themeIndex) {
			themeIndex = ColorHelper.getThemeIndex(this);
		}

		// Restore parameters from the Instance State and/or Intent Extras.
		boolean wasShowingTrackInfo = false;
		boolean isReloadingActivity = false;
		// A saved state means recreation: the track-info fields, status text and refresh flags are
		// read back, and a saved title is shown at once.
		if (null != savedInstanceState) {
			isReloadingActivity = true;
			showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY__SHOWING_TRACK_INFO);
			wasShowingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(STATE_KEY__LAST_BAD7_HTML);

			pendingTrackItem = savedInstanceState.getParcelable(STATE_KEY__GETTING_TRACK_INFO);
			// A pending info request counts as showing track info, which makes the playlist load
			// below use a maximum age of 0.
			wasShowingTrackInfo = wasShowingTrackInfo || (null != pendingTrackItem);

			trackInfoTitle = savedInstanceState.getString(STATE_KEY__TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_KEY__TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_KEY__TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_KEY__TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_KEY__TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_KEY__TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_KEY__TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_KEY__STATUS_TEXT);
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(STATE_KEY__START_PROGRESS_WHEN_ACTION_IS_READY);
			refreshNeeded = savedInstanceState.getBoolean(STATE_KEY__NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_KEY__PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (null != intent) {
			// The auto-play track comes from the intent only on a fresh start, so a rotation does
			// not start it again.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch sets autoPlayPending; a launch from a notification or any
		// recreation leaves it false.
		autoPlayPending = (null == savedInstanceState) && !fromNotification;

		// If PlaylistManager isn't currently loading a playlist, load this activity's playlist.
		// Otherwise, just wait for it to finish loading.
		boolean isPlaylistManagerBusy = Radio113801_PlaylistManager.isLoadingOrExpanding(this);
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so nothing new is requested.
		if (!isPlaylistManagerBusy) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio113801_track_types, R.array.Radio113801_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Reload right away if track info was being shown; otherwise accept a day-old copy.
				long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
				// Example: on a fresh start maxAge is 86,400,000 ms, that is 24 hours; after
				// recreation with the info dialog open it is 0.
				loadPlaylist(maxAge);
			} else {
				// Create the playlist from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio113801/radio_playlist_27";
				// A non-expandable playlist is built at once from the four resource arrays and
				// shown immediately; auto-play then waits for the service if it is not yet bound.
				Playlist.PlaylistBuilder configuredBuilder = builder.addTracks(
						this,
						R.array.Radio113801_track_files,
						R.array.Radio113801_track_titles,
						R.array.Radio113801_track_descriptions,
						R.array.Radio113801_track_types);
				configuredBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				configuredBuilder.playbackOrder = getShuffleMode();
				configuredBuilder.repeatMode = Playlist.RepeatMode.OFF;
				configuredBuilder.id = getClass().getName();
				playlist = configuredBuilder.build();

				// Load the list-adapter with the tracks.
				refreshPlaylistView();
			}
		} else {
			// During recreation the saved flags are kept; only a fresh start recomputes them here.
			if (!isReloadingActivity) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio113801_track_types, R.array.Radio113801_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already under way gets the refresh animation again, deferred until the
			// menu exists.
			if (Radio113801_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ads.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			// Records the display rotation at creation time in displayRotation.
			displayRotation = display.getRotation();
		}

		// Set up this activity's colors.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A running info request is cancelled and dropped together with the pending track.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Only the reference is dropped here; the binding itself was released in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		boolean isMenuValid = false;

		// With shareActionVisible the share item is always shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when a refresh is needed; keeping its reference lets
		// startRefreshAnimation expand it, and a start requested earlier runs now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		isMenuValid = super.onCreateOptionsMenu(inflater, menu, false);

		return isMenuValid;
	}


	/**
	 * Called when a menu item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The goto item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can return
				// to it when the new playlist arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat items count as handled only with a playlist; otherwise the base class
				// also receives them.
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
				String trackDescription = "";

				// If AudioService has a track, share the current track description.
				if ((null != audioService) && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((null != nowPlaying) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, nowPlaying);
					}

					// Append the URL of a remote item.
					AudioItem audioItem = audioService.getCurrentItem();
					if ((null != audioItem) && audioItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += audioItem.uri;
					}
				} else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
					// Otherwise share the playlist's current track.
					trackDescription = describeTrack(playlist.getCurrentItem());
				}

				// Create an Intent to share the track description.
				String subject = trackDescription;
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
				}
				Intent info = new Intent(Intent.ACTION_SEND);
				info.setType("text/plain");
				info.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(info);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				Playlist.PlaybackOrder unsortedMode = Playlist.PlaybackOrder.SEQUENTIAL;
				setPlaylistMode(unsortedMode, null);
				// Shuffle changes keep handled false, so the base class also sees the selection.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.stop:
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save info for the track-info items.
		if (null != pendingTrackItem) {
			// The pending track is saved as a Parcelable so onCreate can restore it.
			outState.putParcelable(STATE_KEY__GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(STATE_KEY__LAST_BAD7_HTML, lastBadHtml);

		// Save info for the track-info dialog (if visible).
		outState.putBoolean(STATE_KEY__SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is written only while the dialog is showing and its scroll view
		// exists; otherwise onCreate reads the default 0.
		if (showingTrackInfo && (null != trackInfoView)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_KEY__TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_KEY__TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_KEY__TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_KEY__TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_KEY__TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_KEY__TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_KEY__TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// The refresh flags travel with the state, so a recreated activity keeps the refresh item
		// and its deferred animation.
		outState.putBoolean(STATE_KEY__START_PROGRESS_WHEN_ACTION_IS_READY, refreshInProgress);
		outState.putBoolean(STATE_KEY__NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(STATE_KEY__PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_KEY__STATUS_TEXT, statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved every time the activity leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist as needed.
		if (playlistExpandable) {
			// On return from the background an expandable playlist is expanded again when the
			// manager reports EXPANDED, or reloaded with a 24-hour maximum age when it reports
			// SAVED; other statuses do nothing.
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio113801_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is currently saving or expanding.
		if (playlistExpandable && !Radio113801_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled so its loop stops at the next item.
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service.
		if (serviceBound) {
			// Unbinding clears both flags so the next onStart binds afresh.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the BroadcastReceivers.
		if (null != audioReceiver) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so they are looked up again later; with titleText null,
		// updateNowPlaying refreshes the title on the next start.
		titleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type preference into playerMode each time the activity starts.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Start the audio service if necessary and bind to it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action carries player type 3; BIND_AUTO_CREATE creates the service if
			// needed, and the connection arrives in serviceConnection.
			Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Listen for AudioService broadcasts.
		if (null == audioReceiver) {
			// Each receiver is registered only when absent, and onStop unregisters and clears all
			// three, so every start pairs with one stop.
			IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (null == ringtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (null == playlistReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Set the play-state of the playlist UI based on AudioService's current play-state.
		updateNowPlaying();
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives play-status broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts for a different playlist.
			boolean isThisPlaylist = isPlayingThisPlaylist();
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another playlist does not change this screen.
			if (!isThisPlaylist) {
				return;
			}

			if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
				String serviceStateText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
				intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws for null or
				// unknown text.
				switch (AudioService.PlaybackState.valueOf(serviceStateText)) {
					// Preparing shows the service's title, the Pause button, a reset seek bar and
					// 0:00 with the time blinking.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if ((null != blinkTimer) && (null != timeText)) {
							blinkTimer.start();
							timeText.setVisibility(View.VISIBLE);
						}

						if (null != seekBar) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					// Stopped resets progress, shows Play, keeps the time blinking and blanks the
					// title unless it already reads no_track.
					case Stopped:
						if (null == seekBar) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if ((null != blinkTimer) && (null != timeText)) {
							blinkTimer.start();
							timeText.setVisibility(View.VISIBLE);
						}

						if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes time and title through updateNowPlaying, shows Pause and
					// keeps the time blinking.
					case Playing:
						updateNowPlaying();

						updatePlayPauseButtons(true);

						if ((null != blinkTimer) && (null != timeText)) {
							blinkTimer.start();
							timeText.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows Play and stops the blink, leaving the time text in whatever
					// visibility the last tick set.
					case Paused:
						updatePlayPauseButtons(false);

						if (null != blinkTimer) {
							blinkTimer.stop();
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so per-track indicators follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					// The position defaults to 0 when the extra is missing.
					int newPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					String formattedPosition = TimeFormatter.format(newPosition);
					setTimeText(formattedPosition);
				} else {
					int newPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
					String formattedPosition = TimeFormatter.format(newPosition);
					setTimeText(formattedPosition);
				}
			} else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is replaced by an empty title while
				// the service is stopped and the shown title is not already no_track.
				if ((null != newTitle) && (newTitle.length() != 0)) {
					if ((null != audioService) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
						newTitle = "";
					}
				} else {
					newTitle = getString(R.string.no_track);
				}
				setTrackTitle(newTitle);
			} else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
				// An error message replaces the title; a null message leaves it unchanged.
				if (null != errorText) {
					setTrackTitle(errorText);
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

	/**
	 * Receives status broadcasts from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean wasPlaying;
			String action = intent.getAction();
			// Loaded: wasPlaying is true when the service has no playlist or holds the old one.
			// The manager's shared playlist then replaces this one with repeat OFF and the order
			// from getShuffleMode, is synced to the service, shown, saved, and handed to the
			// service if wasPlaying.
			if ("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				wasPlaying = (null != audioService) && ((null == audioService.getPlaylist()) ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();

				Playlist newPlaylist = Radio113801_PlaylistManager.getSharedPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// Refreshes the UI and stops the blink for a paused service, as
					// onServiceConnected does.
					if ((null != audioService) && isPlayingThisPlaylist() &&
							(AudioService.PlaybackState.Paused == audioService.getState())) {
						if (null != blinkTimer) {
							blinkTimer.stop();
						}
					}
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: expand it from the resource arrays instead.
				expandPlaylist();
			} else if ("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded follows the loaded path but does not save here, since expandPlaylist
				// asks the manager to save after expanding, and it stops the refresh animation
				// even when no playlist came back.
				wasPlaying = (null != audioService) && ((null == audioService.getPlaylist()) ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();

				Playlist newPlaylist = Radio113801_PlaylistManager.getSharedPlaylist();
				if (null != newPlaylist) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect; the STATUS extra must hold a PlaylistStatus
				// name for valueOf.
				String statusName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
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
	 * Saves the current playlist so the next activity to use it won't have to expand it.
	 */
	private void savePlaylist() {
		// Publishes the current playlist as the manager's shared playlist and asks it to write the
		// JSON file that loadPlaylist reads.
		Intent saveIntent = new Intent("com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.action.SAVE", null, this, Radio113801_PlaylistManager.class);
		saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113801_playlist.json");

		// Share the current playlist with PlaylistManager.
		Radio113801_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}
}
