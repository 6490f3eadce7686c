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

/**
 * Audio397604_PlaylistManager: Loads, expands (populates), and saves playlists.
 * Not thread-safe -- only one instance of this service should run at a time.
 * Operations can be canceled by sending an intent with action CANCEL_ACTION.
 * Results are broadcast locally via intents built as follows:
 * - Intent action = "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast."
 *     followed by PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR
 * - Intent category = Intent.CATEGORY_DEFAULT
 * - Intent extras: EXTRA_STATUS, EXTRA_FILENAME and/or the playlist id, depending on the action
 * To know whether service is currently expanding, saving or loading a playlist,
 * the caller can use {@link #isExpanding(ContextWrapper)}, {@link #isSaving(ContextWrapper)}
 * and {@link #isLoading(ContextWrapper)}. Any playlist that has been
 * previously loaded or expanded can be obtained with {@link #getLoadedPlaylist()}.
 */
public class Audio397604_PlaylistManager extends IntentService {

	/** Set when a CANCEL intent is received. */
	private volatile boolean cancelled;

	/** Sends the local broadcasts to activities. */
	private LocalBroadcastManager broadcastManager;

	/** Last playlist loaded or expanded. */
	private static Playlist loadedPlaylist;

	/** Operation status, also stored in shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** (Re)builds playlist tracks from string array resources (see EXPAND_ACTION). */
	private volatile Playlist.PlaylistBuilder expander;
	/** Loads or saves a playlist file. */
	private volatile Playlist.PlaylistFile loader; 

	/** Constructor. */
    public Audio397604_PlaylistManager() {
        // The worker thread created by IntentService takes this name.
        super("Audio397604_PlaylistManager");
    }		

	/** Invoked by the Android framework when the service is created. */
	@Override
	public void onCreate() {
    	super.onCreate();
		
		// Broadcasts sent through this manager stay inside the app process and reach only
		// receivers registered with the same LocalBroadcastManager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    	
	}

    /** Invoked by the Android framework when stopService() or stopSelf() is called.
     * @see #cancelled
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut short. Only a pending or
        // running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {        	
        	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // marks the loader as cancelled
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
    	super.onDestroy();
    }

    /** Invoked by the Android framework when receiving a service intent command. */
	@Override public int onStartCommand(final Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread. Intents given to onHandleIntent are queued
		// one at a time, so a queued CANCEL would only be seen after the running operation ended.
		if ((intent != null) && Audio397604_PlaylistManager.CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
	        	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // marks the loader as cancelled
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass. onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Handles each playlist operation.
	 * Not thread-safe: only one instance of service should run at a time. */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {				
				String filename = null;
				// The 24-hour default applies only when the intent carries no age extra. A value
				// of 0 or less turns the age check off.
				long maxPlitsAgeMillisecs = DEFAULT_MAX_PLITS_AGE_MILLISECONDS;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxPlitsAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLITS_AGE_MILLISECONDS, DEFAULT_MAX_PLITS_AGE_MILLISECONDS);
				// A missing or empty filename gives ERROR_LOADING and an error broadcast with no
				// playlist id.
				if ((filename != null) && !("".equals(filename))) {
					final Playlist pls = loadPlaylist(filename, maxPlitsAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (pls != null) {
						broadcastPlaylistLoaded(pls, filename);
					} else {
						// A null result covers NOT_FOUND, STALE and ERROR_LOADING. The status
						// extra in the broadcast tells which one it was.
						broadcastPlaylistNotLoaded(filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (EXPAND_ACTION.equals(action)) {
				// Not thread-safe: expander and loader should not be started multiple times.
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the shared static playlist, so a LOAD, an earlier EXPAND or
				// setLoadedPlaylist() must come first.
				final Playlist pls = loadedPlaylist;
				if (pls != null) {
					final String id = pls.id;
					// All four array resource ids must be supplied. 0 is the default and is never
					// a valid resource id.
					final int songFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist(), which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist pls2;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pls.id);
						return;
					} else if (pls != null) {
						final Resources rs = getResources();
						if (rs != null) {
							// (Re)creates playlist: playlist properties are copied, tracks are rebuilt from the resource arrays.
							expander = new Playlist.PlaylistBuilder(pls.id, pls.name);
							if (expander != null) {
								final String[] songFiles = rs.getStringArray(songFilesResId);
								final String[] trackTitles = rs.getStringArray(trackTitlesResId);
								final String[] trackDescriptions = rs.getStringArray(trackDescriptionsResId);
								final String[] trackTypes = rs.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								// The id and name go to the builder constructor, and the tracks
								// come only from the resource arrays.
								pls2 = builder.addTracks(songFiles, trackTitles, trackDescriptions, trackTypes).build();
							} else {
								pls2 = null;
							}
						} else {
							pls2 = null;
						}
					} else {
						pls2 = null;
					}
					// Cancellation takes priority, so a playlist that was built but cancelled is
					// reported as CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (pls2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pls);
						if (pls2 != null)
							broadcastPlaylistExpanded(pls2);
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(pls2, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded or expanded. A null playlist or a null
				// or empty filename gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				; // cancellation is handled in onStartCommand()
			}
		}
	}
	
	/** Actions the other activities or Audio397604_PlaylistManager instances can send to this service. */
	static final String
		SAVE_ACTION = "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.action.SAVE",
		LOAD_ACTION = "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.action.LOAD",
		EXPAND_ACTION = "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.action.EXPAND",
		CANCEL_ACTION = "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.action.CANCEL";

	/** Xml file to load and query results to save. */
	static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";	
	/** Status of the last playlist operation. */
	static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
	/** R.array ids of array of playlist tracks filenames. */
	static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";	
	/** R.array ids of array of playlist tracks titles. */
	static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
	/** R.array ids of array of playlist tracks types. */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/** R.array ids of array of playlist tracks descriptions. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Whether to save the playlist after expanding it. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Maximum plits (playlists and maps) file age (24 hours). */
	static final long DEFAULT_MAX_PLITS_AGE_MILLISECONDS = 86400000L;
	/** Maximum plits (playlists and maps) file age. */
	static final String EXTRA_MAX_PLITS_AGE_MILLISECONDS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Returns "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager." (to append "broadcast.ERROR" for example). */
	public static String getActionPrefix() {
		// Broadcast actions are this prefix plus "broadcast." plus the event name.
		return "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager."; }

	/** Creates an intent that loads the playlist file <code>filename</code> whatever its age. */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audio397604_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 disables the staleness check in loadPlaylist(), so the file loads whatever
		// its age.
		intent.putExtra(EXTRA_MAX_PLITS_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/** Broadcast to activities that playlist was expanded. */
	private void broadcastPlaylistExpanded(Playlist pls) {
 		Intent bintent = new Intent();
		bintent.setAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// loadedPlaylist is static, so this sets the playlist returned by getLoadedPlaylist()
		// everywhere.
		this.loadedPlaylist = pls;
		bintent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", pls.id);
		broadcastManager.sendBroadcast(bintent);	
	}	
		
	/** Broadcast to activities that playlist was saved to file named <code>filename</code>.  */
	private void broadcastPlaylistSaved(String filename) {
		final Intent bintent = new Intent();
		bintent.setAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bintent);
	}	
		
	/** Broadcast to activities that playlist was loaded into application memory. */
	private void broadcastPlaylistLoaded(Playlist pls, String filename) {
		final Intent bintent = new Intent();
		bintent.setAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_LOADED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		this.loadedPlaylist = pls;
		bintent.putExtra(EXTRA_FILENAME, filename);
		bintent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", pls.id);
		broadcastManager.sendBroadcast(bintent);
	}	

	/** Broadcast to activities that playlist was not loaded. */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent bintent = new Intent();
		bintent.setAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status name, for example "NOT_FOUND", "STALE" or "ERROR_LOADING".
		bintent.putExtra(EXTRA_STATUS, this.status.name());
		bintent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bintent);
	}	
			
	/** Broadcast to activities error status. */
	private void broadcastError(String filename, String id) {
		final Intent bintent = new Intent();
		bintent.setAction("com.LorbeTix.MusicSince50.Audio397604.PlaylistManager.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, this.status.name());
		// These extras are added only when known. Expand errors carry an id, and load and save
		// errors carry a filename.
		if (filename != null) bintent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) bintent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(bintent);
	}		
			
	/** Loads the playlist from the file named <code>filename</code>.
	 * @return null if playlist file not found, too old or if some other error occurs, otherwise the playlist object
	 */
	private Playlist loadPlaylist(String filename, long plitMaxAgeMillisecs) {
		Playlist pls = null;
		if (((loader = new Playlist.PlaylistFile()) != null)) {
			try {
				// The time is taken before loading, so the load duration does not add to the file
				// age.
				final long tms = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load returns null here without setting a new status. A failed load sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: tms 100,000,000 and lastModifiedMillis 13,000,000 give an age of
					// 87,000,000 ms. That is over the default 86,400,000, so the result is STALE.
					final long plitAgeMillisecs = tms - loader.timestamp;
					// A positive maximum age rejects files that are too old (or dated in the future)
					if ((plitMaxAgeMillisecs > 0) && ((plitAgeMillisecs < 0) || (plitAgeMillisecs > plitMaxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return pls;
					}
					pls = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pls);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return pls;
			} 
			catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return pls;		
	}

    /** Saves playlist in file <filename>. */
	private void savePlaylist(final Playlist pls, final String filename) {
		if ((pls != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the save. onDestroy() checks for the SAVING status and
			// does not cancel it.
			loader = new Playlist.PlaylistFile(pls);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on null or empty input and after an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Returns the loaded playlist. */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** Sets the loaded playlist. */
	static void setLoadedPlaylist(Playlist pls) {
		loadedPlaylist = pls;
	}

	/** Sets the status of the last playlist operation. */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is also written to preferences so that readStatus() can report it to callers
		// outside this instance.
		saveStatus("STATUS", status);
	}
	
	/** Reads the status of the last playlist operation. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences file name and the "STATUS" key must match saveStatus().
		final SharedPreferences settings = context.getSharedPreferences(
            "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager", Context.MODE_PRIVATE);
		// With no status stored yet, the result is UNKNOWN.
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
            		settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Checks whether a playlist is being expanded. */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Checks whether a playlist is being loaded. */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/** Checks whether a playlist is being saved. */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand may save when it finishes.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Saves the status of the last playlist operation to shared preferences. */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(
            "com.LorbeTix.MusicSince50.Audio397604.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editr = settings.edit();
			if (editr != null) {
				editr.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before setStatus()
				// returns.
				editr.commit();
			}
		}
	}

} // Audio397604_PlaylistManager
