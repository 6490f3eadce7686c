/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome as a local broadcast. Every step passes
 * through setStatus, which stores the status in private shared preferences under "STATUS" so that
 * other components can poll it with readStatus and the is...() helpers. The last loaded or
 * expanded playlist lives in a static field, so EXPAND and SAVE only work after a LOAD (or
 * setLoadedPlaylist) has supplied one. CANCEL is caught in onStartCommand on the main thread,
 * which sets flags and cancels the loader or builder that the worker is running.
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

public class Radio113823_PlaylistManager extends IntentService {

	/**
	 * Service Intent actions that clients can send to this {@code IntentService}.
	 */
	private static final String LOAD   = "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.action.EXPAND";
	private static final String SAVE   = "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast Intent actions that clients can listen for
	 */
	private static final String BROADCAST_PLAYLIST_LOADED		= "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR		= "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extras and preference keys
	 */
	private static final String PREFERENCES_FILE = "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager";
	
	// Keys for values in Intent extras
	private static final String KEY_FILENAME       = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
	private static final String KEY_MAX_AGE_MS     = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String KEY_FILES_RES_ID         = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID  = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID   = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_PLAYLIST_ID          = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_STATUS               = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
	
	// Support for keeping track of current state (from any of our methods.)
	// NB: We persist the value to the PlaylistManager's preferences, where it
	// can be retrieved by other components
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; LOAD and EXPAND check it to report a cancelled
	 * status instead of a result.
	 */
	private volatile boolean cancelled;
	
	/**
	 * We broadcast intents to tell anyone who's listening about the results of our work.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Our main service method receives tasks from clients via {@code Intent}s.
	 */	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(KEY_FILENAME);
				final long maxAge = intent.getLongExtra(KEY_MAX_AGE_MS, 86400000); // 1 day default
	    		if (fileName != null && !"".equals(fileName)) {
		    		Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result, so a playlist read just before the cancel
					// is still reported as CANCELLED_LOADING rather than loaded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled() 
						|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					} else {
						broadcastPlaylistNotLoaded(fileName);
					}
				} else {
					// A null or empty filename skips loading entirely and reports ERROR_LOADING
					// with no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getLoadedPlaylist();
				String loadedPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;

					// The expander is kept in an instance variable while it runs so that
					// it can be cancelled from onStartCommand() or onDestroy().
					int filesId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(KEY_FILENAME);
					// Only an empty string disables saving here; a null filename passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is kept in a field before addTracks runs so that
							// onStartCommand or onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						// Besides broadcasting, this replaces the static loadedPlaylist with the
						// expanded one, so a later SAVE writes the expanded tracks.
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(KEY_FILENAME);
				// SAVE writes whatever the static loadedPlaylist holds; with none set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
    public Radio113823_PlaylistManager() {
        super("Radio113823_PlaylistManager");
    }
    
	/**
	 * Makes sure we always have a broadcastManager on hand.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A shortcut for cleaning up before {@code Service} destruction.
	 */
	@Override
	public void onDestroy() {
		// Stop any loading or expanding that is still running.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			// While saving, playlistFile holds the writer, so it is left alone; only a pending or
			// running load is marked cancelled.
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The most recently loaded or expanded {@code Playlist} object, if there is one.
	 */
	private static Playlist loadedPlaylist;

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted, so readStatus elsewhere sees the same value as this
		// instance.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is in place before the
				// worker moves on.
				editor.commit();
			}
		}
	}
	
	/**
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_FILE,
				MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been stored; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Prefix shared by the actions and broadcasts of this service.
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		return "com.LorbeTix.MusicSince50.Radio113823.PlaylistManager.";
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here makes it available to a following EXPAND or SAVE intent.
			loadedPlaylist = playlist;
			intent.putExtra(KEY_FILENAME, filename);
			intent.putExtra(KEY_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells listeners why nothing loaded, for example STALE or NOT_FOUND as
		// set by loadPlaylist.
		intent.putExtra(KEY_STATUS, status.name());
		intent.putExtra(KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(KEY_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets listeners tell which operation failed or was cancelled, since all
		// errors share one action.
		intent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the playlist only when the file opens, isn't cancelled or failed, and is fresh
	 * enough; otherwise null, with the status set to STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled open returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so the time spent opening doesn't count toward
				// the file's age.
				long date = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled read returns null without changing the status here.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = date - playlistFile.timestamp;
					// A non-positive maxAge accepts a file of any age
					if (maxAge <= 0
							|| (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The parameter shadows the static field, so EXPAND can save its new playlist before or
	 * without the field being read.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
    	// Reassigning playlistFile to the writer is what lets onDestroy recognise the SAVING case
    	// and leave it alone.
    	playlistFile = new Playlist.PlaylistFile(loadedPlaylist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	

	/**
	 * Creates an Intent that makes the PlaylistManager load a playlist file of any age.
	 * @param context
	 * @param filename
	 * @return the Intent to start or restart the PlaylistManager instance with.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 takes the "any age" branch in loadPlaylist, so the file is never rejected
		// as STALE.
		Intent intent = new Intent(LOAD, null, context, Radio113823_PlaylistManager.class);
		intent.putExtra(Radio113823_PlaylistManager.KEY_FILENAME, filename);
		intent.putExtra(Radio113823_PlaylistManager.KEY_MAX_AGE_MS, 0L);
		return intent;
	}
	
	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * @param loadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio113823_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, so they answer for the last setStatus call
		// rather than for the live state of a service instance.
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
	 * A cancel request has to be seen before the queued intents are handled,
	 * so it is processed here rather than in onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				// Setting this flag makes running loading or expanding bail out.
				cancelled = true;
				// The loader is cancelled by setting its state directly, while the builder has its
				// own cancel(); each is checked for null because either may not have been created
				// yet.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still handed on to super below and queued, but
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread, which is why
		// CANCEL has to act here to reach work already in progress.
		return super.onStartCommand(intent, flags, startId);
	}

}
