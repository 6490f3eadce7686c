/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to
 * SharedPreferences, so the static query methods can read progress from any context without
 * binding to the service. The last loaded or expanded playlist is kept in a static field that
 * callers read through getCurrentPlaylist. Cancel requests are caught in onStartCommand, before
 * they join the queue. They set flags that the worker checks after a load or expansion returns.
 */
package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.LorbeTix.MusicSince50.Playlist.PlaylistBuilder;
import com.LorbeTix.MusicSince50.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio113826_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and callers; it is replaced whenever a load or expansion broadcast
	 * is sent, and ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker assigns it while onStartCommand and onDestroy may mark it
	 * CANCELLED from the main thread.
	 */
	private volatile PlaylistFile fileStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and checked by the load and expand paths; nothing here sets it back to
	 * false.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio113826_PlaylistManager() {
		super("Radio113826_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check and read the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio113826_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null unless the file opened without failure or cancellation and its data passed the
	 * age check; on each exit it records a status that broadcastPlaylistNotLoaded later reports.
	 * Example with a 24-hour limit (86,400,000 ms): a file stamped 2 hours ago is read as FRESH,
	 * while one stamped 25 hours ago gives STALE and null.
	 */
	private Playlist loadPlaylist(String fileName, long loadIfDataOlderThanMilliSecs) {
		Playlist playlist = null;
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			PlaylistStatus status;
			try {
				long now = System.currentTimeMillis();
				fileStore.open(this, fileName);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// The age is measured from a time taken before open, so the time spent opening
					// does not count toward the age.
					long dataAgeMillis = now - fileStore.timestamp;
					// With a positive limit, data older than the limit (or dated in the future) is stale
					if (loadIfDataOlderThanMilliSecs <= 0 ||
							(dataAgeMillis >= 0 && dataAgeMillis <= loadIfDataOlderThanMilliSecs)) {
						playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
			String statusName = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	// Action strings
	private static final String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Radio113826.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String B_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String B_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String B_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String B_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String B_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extra keys
	private static final String EXTRA_PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Lets other components seed the playlist that ACTION_EXPAND builds on and ACTION_SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * A null playlist, or a null or empty name, skips writing and goes straight to ERROR_SAVING;
	 * an IOException from write also ends there, so a failure always sends exactly one error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(B_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this to report the
	 * right failure.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(B_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Keeps the in-memory copy for broadcasts and the stored copy for readStatus in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.Radio113826.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";


	private void saveStatus(String status_key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(status_key, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active save is left running so the file is not cut off part-way through; a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String fileName;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = EXTRA_FILENAME;
				fileName = intent.getStringExtra(FILENAME);
				// Without the extra the limit defaults to 24 hours; a value of 0 or less means no
				// limit.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
			 				// Reached when the file was stale, missing or unreadable; the status
			 				// set inside loadPlaylist travels in the broadcast.
			 				broadcastPlaylistNotLoaded(fileName);					
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already placed by a load or by setCurrentPlaylist;
				// without one it fails with ERROR_EXPANDING.
				Playlist partialPlaylist =  Radio113826_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				String playlistId = "";
				if (partialPlaylist != null) {
					playlistId = partialPlaylist.id;
					final String FILES_RES_ID = EXTRA_FILES_RES_ID;
					final String TITLES_RES_ID = EXTRA_TITLES_RES_ID;
					final String DESCRIPTIONS_RES_ID = EXTRA_DESCRIPTIONS_RES_ID;
					final String TRACK_TYPES_RES_ID = EXTRA_TRACK_TYPES_RES_ID;
					// Each resource id falls back to 0 when the extra is absent, and
					// getStringArray cannot resolve 0, so callers should supply all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off, but a null name still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					} else if (partialPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes its id and name from the partial playlist.
							expander = new PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
							if (expander != null) {
								String[] itemFiles = res.getStringArray(filesResId);
								String[] itemTitles = res.getStringArray(titlesResId);
								String[] itemDescriptions = res.getStringArray(descriptionsResId);
								String[] itemTrackTypes = res.getStringArray(trackTypesResId);
								playlist = expander
									.addTracks(itemFiles, itemTitles, itemDescriptions, itemTrackTypes)
									.build();
							}
							
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(partialPlaylist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							// Saving runs only after the expanded broadcast, so listeners hear of
							// the expansion first and of the save or its error afterwards.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(B_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is updated before sending, so receivers that call
			// getCurrentPlaylist get the new one.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}


	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(B_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, fileName);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction(B_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels again unless a save
				// is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
