/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager. Every status change is also
 * written to private SharedPreferences under STATUS, so other components can query it through the
 * static readStatus helpers without a reference to the service. The static currentPlaylist links
 * the actions: a load sets it, an expand reads and replaces it, and a save writes it to a file.
 * Cancel requests are handled in onStartCommand on the main thread rather than in the queue, so
 * they can reach a load or build already running on the worker.
 */
package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio113783_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance, which IntentService stops once its queue is
	 * empty; getCurrentPlaylist and setCurrentPlaylist share it with other code.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by an ACTION_CANCEL intent and never reset here, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	
	public Radio113783_PlaylistManager() {
		super("Radio113783_PlaylistManager");
	}

	/**
	 * Builds an ACTION_LOAD intent for startService; without the max-age extra, onHandleIntent
	 * would fall back to the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio113783_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Load always, don't check file age
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled. Each case sets its own
	 * status except cancellation, which leaves LOADING so that onHandleIntent can set
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before open, so the age is measured from the moment loading began.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// If maxAgeMillis is greater than zero, assume the user wants
					// to make sure the age of the data is reasonably fresh
					long fileAge = now - playlistFile.timestamp;
					// With the 24-hour default of 86,400,000 ms, a file stamped 30 hours ago gives
					// fileAge 108,000,000, which counts as STALE and is never read. A negative
					// age, from a timestamp in the future, also counts as stale; maxAgeMillis of 0
					// skips the check.
					if (maxAgeMillis > 0L && !(fileAge >= 0L && fileAge <= maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {
						p = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	public static String getActionPrefix() {
		return "com.LorbeTix.MusicSince50.Radio113783.PlaylistManager.";
	}

	/**
	 * Lets other code install the playlist that later ACTION_SAVE and ACTION_EXPAND requests will
	 * use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching any file; on success, SAVED is followed by a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus((PlaylistStatus.ERROR_SAVING));
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first so that a broadcastError call right after it reports the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus callers see the value as soon as setStatus
	 * returns; it is called only from the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must check whether each
	 * is present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the file is left alone, so a write in progress is not marked
	 * cancelled; the builder is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Attempt to cancel any pending I/O by the loader and/or builder
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default allows a file up to 24 hours old.
				long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and wins over a result, so a
					// playlist read just before a cancel is dropped.
					if (cancelled || 
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent mIntent = new Intent();
							mIntent.setAction(ACTION_PLAYLIST_LOADED);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							mIntent.putExtra(EXTRA_FILENAME, filename);
							mIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(mIntent);
						}
					} 
					else {
						// EXTRA_STATUS holds the reason loadPlaylist set (STALE, NOT_FOUND,
						// ERROR_LOADING, also when the file reported failure without throwing).
						Intent mIntent = new Intent();
						mIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);
						mIntent.putExtra(EXTRA_STATUS, status.name());
						mIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(mIntent);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// ACTION_EXPAND
			else if (ACTION_EXPAND.equals(intentAction)) {
				// Builds a new playlist with the current one's id and name from four parallel
				// string-array resources whose ids come in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				Playlist newPlaylist = null;
				if (p != null) {
					String playlistId = p.id;
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expand has succeeded.
					boolean doSaveAfterExpanding = 
							!("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This check runs before any resources are read, so a cancel that arrives
					// first skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, 
								(p == null) ? null : p.id);
						return;
					} 
					else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							playlistBuilder = 
									new Playlist.PlaylistBuilder(p.id, p.name); 
							if (playlistBuilder != null) {
								String[] filenames =
										res.getStringArray(resIdFiles);
								String[] titles =
										res.getStringArray(resIdTitles);
								String[] descriptions =
										res.getStringArray(resIdDescriptions);
								String[] trackTypesStrings =
										res.getStringArray(resIdTrackTypes);
								newPlaylist = 
										playlistBuilder
										.addTracks(filenames, titles, descriptions, trackTypesStrings)
										.build();
							}
						}
					}
					// Builder cancellation is tested first, so a cancel during the build reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (newPlaylist != null) {
							Intent mIntent = new Intent();
							mIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the current one before the broadcast and
							// before the save below, which therefore writes the expanded version.
							currentPlaylist = newPlaylist;
							mIntent.putExtra(EXTRA_PLAYLIST_ID, 
									newPlaylist.id);
							broadcastManager.sendBroadcast(mIntent);
						}
						if (doSaveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when no playlist has been loaded or set, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// ACTION_SAVE
			else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time this intent is handled, which may
				// come from a load, an expand or setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			// ACTION_CANCEL
			else if (ACTION_CANCEL.equals(intentAction)) {
				// Do nothing here, handle cancel in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
        // The superclass queues every intent, including ACTION_CANCEL, for onHandleIntent, where
        // cancel has no further effect.
        return super.onStartCommand(intent, flags, startId);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they answer from the last value committed even
	 * when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise valueOf expects one of the enum
	 * names that saveStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
				String statusStored = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStored);
		}
		return status;
	}

	public static final String STATUS = "STATUS";

	private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.Radio113783.PlaylistManager";

	/**
	 * Extras use this prefix, while actions use getActionPrefix, so the two prefixes differ.
	 */
	private static final String EXTRA_PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String ACTION_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

}
