/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records progress as a status kept in shared preferences and reports each outcome through local
 * broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through loadPlaylist,
 * EXPAND builds a new playlist from four string-array resources and can then call savePlaylist,
 * and SAVE writes the static currentPlaylist. Every status change goes through setStatus, so the
 * field and the stored STATUS value move together, and static helpers such as isLoadingOrExpanding
 * read the stored value without an instance. CANCEL is handled in onStartCommand on the main
 * thread, which is why the flags and workers it touches are volatile.
 */
package com.LorbeTix.MusicSince50;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio113810_PlaylistManager extends IntentService {
	/**
	 * Static so that the playlist from a LOAD is still there for later EXPAND and SAVE requests
	 * and for getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read or cancelled from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile boolean cancelled;
	/**
	 * Mirrors the stored STATUS value; broadcastError and the not-loaded broadcast read it, so a
	 * status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
	 * that lacks this extra gets a one-day limit instead.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				"com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.LOAD", 
				null,
				context,
				Radio113810_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	public Radio113810_PlaylistManager() {
		super("Radio113810_PlaylistManager");
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error. Failure,
	 * staleness, a missing file and IO errors set their own status. Cancel leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long now;
		long age;
		Playlist playlist = null;
		
		// Kept in the field rather than a local so that a CANCEL arriving in onStartCommand can
		// mark this loader cancelled while open or read is running.
		loader = new Playlist.PlaylistFile();
		
		if (null == loader)
			return playlist;
		
		try {
			// The time is taken before opening, so the age is measured from the start of the
			// request.
			now = System.currentTimeMillis();
			
			loader.open(this, filename);
			
			// A cancelled open returns null and leaves the status at LOADING, for onHandleIntent's
			// cancel check to replace.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			age = now - loader.timestamp;
			// Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
			// is STALE. A timestamp in the future gives a negative age and is also STALE. A limit
			// of 0 or less skips both tests.
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.read(this);
			
			// AudioService is told about the playlist before onHandleIntent broadcasts
			// PLAYLIST_LOADED.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
			// apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when there is no STATUS entry; stored values are written by putStatus as
	 * enum names, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.LorbeTix.MusicSince50.Radio113810.PlaylistManager", 
				Context.MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains("STATUS"))) {
			readStatus = PlaylistStatus.valueOf(
					prefs.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	public static String getPrefix() {
		return "com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input fails before SAVING is recorded. On success the status goes SAVING, then
	 * SAVED, and PLAYLIST_SAVED is sent with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistFile(playlist);

		if (null == loader)
			return;

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The single path for status changes, which keeps the field and the preferences entry in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String tag, PlaylistStatus status) {
		SharedPreferences.Editor prefsEditor;

		SharedPreferences prefs = getSharedPreferences("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager", Context.MODE_PRIVATE);
		if (null == prefs)
			return;
		prefsEditor = prefs.edit();
		if (null == prefsEditor)
			return;
		prefsEditor.putString(tag, status.name());
		// commit writes synchronously, so a readStatus call made right after this sees the new
		// value.
		prefsEditor.commit();
	}
	
	private void broadcastSaved(String filename) {
		// Create an Intent to broadcast to any registered receivers
		Intent localIntent = new Intent();
		localIntent.setAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened; the file name and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create an Intent to broadcast to any registered receivers
		Intent localIntent = new Intent();
		localIntent.setAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
			localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId)
			localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These three helpers read the persisted status rather than an instance field, so they work
	 * from any context without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		if (readStatus == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		if ((readStatus == PlaylistStatus.LOADING) || (readStatus == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		if ((readStatus == PlaylistStatus.SAVING) || (readStatus == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must exist before onHandleIntent runs, since outcomes are reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a write in progress is left to finish; the
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.LOAD".equals(action)) {
			// Get intent data
			setStatus(PlaylistStatus.LOADING);
			
			Playlist playlist;
			final String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra(
					"com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
					AlarmManager.INTERVAL_DAY);

			// A null or empty file name fails at once with ERROR_LOADING, and no load is
			// attempted.
			if ((null != filename) && (!"".equals(filename))) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Cancellation takes precedence over the load result: even a playlist that was read is
			// dropped and CANCELLED_LOADING is reported.
			if (cancelled || ((null != loader) && loader.isCancelled())
					|| ((null != expander) && expander.isCancelled())) {
				// Processing was cancelled by user or interrupted
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (null != playlist) {
				if (playlist != null) {
					// Create an Intent to broadcast to any registered receivers
					Intent localIntent = new Intent();
					localIntent.setAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared current one before the broadcast, so
					// receivers that call getCurrentPlaylist see it.
					currentPlaylist = playlist;
					localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				// Create an Intent to broadcast to any registered receivers
				Intent localIntent = new Intent();
				localIntent.setAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
				// tells receivers why nothing was loaded.
				localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
				localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(localIntent);
			}

		} else if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.EXPAND".equals(action)) {
			// Get intent data
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// EXPAND works on whatever LOAD or setCurrentPlaylist stored last; if nothing is
			// stored it fails with ERROR_EXPANDING.
			final Playlist expandingPlaylist = currentPlaylist;
			String expandingPlaylistId = null;
			int filesResourceId = 0;
			int titlesResourceId = 0;
			int descriptionsResourceId = 0;
			int trackTypesResourceId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;

			if (expandingPlaylist != null) {
				expandingPlaylistId = expandingPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each resource ID defaults to 0 when its extra is absent.
			filesResourceId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", 0);

			titlesResourceId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", 0);		

			descriptionsResourceId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

			trackTypesResourceId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
			
			// A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
			if ((!"".equals(filename)) && 
					intent.getBooleanExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				saveAfterExpanding = true;
			}

			// Catches a CANCEL that arrived before the builder exists.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandingPlaylist.id);
				return;
			} else if (expandingPlaylist != null) {
				Resources resources;
				if (null != (resources = getResources())) {
					// The new builder takes the ID, name and folder of the playlist being
					// expanded, and gets its tracks from the four parallel string arrays.
					expander = new Playlist.PlaylistBuilder(
							expandingPlaylist.id, 
							expandingPlaylist.name);
					if (null != expander) {
						final String[] filesArray;
						final String[] titlesArray;
						final String[] descriptionsArray;
						final String[] trackTypesArray;
						filesArray = resources.getStringArray(filesResourceId);  
						titlesArray = resources.getStringArray(titlesResourceId);
						descriptionsArray = resources.getStringArray(descriptionsResourceId);
						trackTypesArray = resources.getStringArray(trackTypesResourceId);
						expander.folder = expandingPlaylist.folder;
						playlist = expander.addTracks(
								filesArray, 
								titlesArray, 
								descriptionsArray, 
								trackTypesArray).build();
					}
				}

			} // end if expandingPlaylist != null

			// A cancel during addTracks or build is caught here, and the built result is
			// discarded.
			if ((null != expander) && expander.isCancelled()) {
				// Processing was cancelled or interrupted
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandingPlaylistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expanding; the built one
				// replaces currentPlaylist just below.
				AudioService.onPlaylistExpanded(expandingPlaylist);

				if (playlist != null) {
					// Create an Intent to broadcast to any registered receivers
					Intent localIntent = new Intent();
					localIntent.setAction("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					localIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
				
				if (saveAfterExpanding) {
					// Saving runs after the EXPANDED status and its broadcast, and moves the
					// status on to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandingPlaylistId);
			}

		} else if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes the shared current playlist; if none is loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
			
		} else if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get intent data
		final String action;

		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier request is still inside onHandleIntent on the worker thread.
		if (intent != null) {
			action = intent.getAction();
			
			if ("com.LorbeTix.MusicSince50.Radio113810.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (null != expander)
					expander.cancel();
				// stopSelf ends the service, and onDestroy then cancels any pending or running
				// loader and expander again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
