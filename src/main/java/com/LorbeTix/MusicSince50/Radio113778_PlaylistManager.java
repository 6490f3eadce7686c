package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * caught in onStartCommand on the main thread so it can act while a task is running. Each status
 * change is persisted so the static is* helpers can read it without a service instance.
 */
public class Radio113778_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand writes these from the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loadTask = null;
	private volatile Playlist.PlaylistBuilder expandTask = null;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and stays shared by every caller in the
	 * process.
	 */
	private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * The method to call to load a playlist.
	 * @param context The context in which to load the playlist.
	 * @param filename the playlist file to load.
	 * @return an intent to use to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.LOAD", null, context, Radio113778_PlaylistManager.class);
    	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //never too old
    	return intent;
	}
	
	/**
	 * Load the playlist.
	 * @return The playlist, or null if something went wrong.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistFile();
		if (loadTask != null) {
			try {
				// Captured before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loadTask.open(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - loadTask.timestamp;
				// A maxAge of 0 disables the check. A modification time in the future (negative
				// age) also counts as stale. With the one-day default (86,400,000 ms), a file
				// modified 25 hours earlier has an age of 90,000,000 ms and is STALE.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loadTask.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist); 
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param context the caller's context
	 * @return the current playlist status as persisted in shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {
			// Stored names must match a constant; after a constant is renamed, an old stored value
			// makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf( sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		
		return result;
	}
	
	public Radio113778_PlaylistManager() {
		super("Radio113778_PlaylistManager");
	}

	/**
	 * Sets the currently loaded playlist
	 * @param playlist the currently loaded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;	
	}
	
	/**
	 * Saves the playlist to a file.
	 * @param playlist the playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty filename is rejected like null, and the error intent then carries no FILENAME
		// extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistFile(playlist);
		if (loadTask == null) {
			return;
		}

		try {
			loadTask.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * Updates the playlist status and persists it
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatusPref("STATUS", status);
	}
	
	/**
	 * Broadcasts a message indicating that the playlist has been saved
	 * @param filename the name of the newly saved file
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);		
	}
	
	/**
	 * Update an enum preference in the PlaylistManager shared preferences
	 * @param key the key of the preference to write
	 * @param status the status to persist; its name will be persisted
	 */
	private void writeStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value once this
				// returns.
				spe.commit();
			}
		}		
	}
	
	/**
	 * Broadcasts an error that occurred during asynchronous processing
	 * @param filename the filename, if an error occurred during load or save
	 * @param clientId the playlist ID, if an error occurred during expand
	 */
	private void broadcastError(String filename, String clientId) {
		Intent i = new Intent();
		i.setAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		}
		if (clientId != null) {
			i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", clientId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a boolean indicating whether or not the playlist is currently in the process of being enriched
	 * with track data. Note: if EXPANDING is returned, the playlist is not necessarily fully enriched (progress just starts when the state is set)
	 * @return true if the status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	/**
	 * Returns a boolean indicating whether or not the playlist is currently in the process of being
	 * loaded or enriched with track data. Note: if EXPANDING is returned, the playlist is not necessarily
	 * fully enriched (progress just starts when the state is set)
	 * @return true if the status is LOADING or EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;		
		
	}
	
	/**
	 * Returns a boolean indicating whether or not the playlist is currently in the process of being saved
	 * or enriched with track info.
	 * @return true if status is SAVING or EXPANDING, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;			
	}

	/**
	 * @return the prefix of the PlaylistManager action names
	 */
	public static String getPackagePrefix() {
		return "com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.";
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the file task is left as it is, so destroying the service does
		// not mark a save cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	


	@Override
	protected void onHandleIntent(Intent intent) {
		
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.LOAD".equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
	        	// A LOAD intent without MAX_AGE_MILLISECS gets a one-day limit; createLoadIntent
	        	// passes 0 to turn the limit off.
	        	long maxAge = intent.getLongExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	} else {
		        	Playlist playlist = loadPlaylist(filename, maxAge);
		        	// Re-checked after loading because a CANCEL can arrive on the main thread
		        	// while loadPlaylist runs. A stale expandTask from an earlier EXPAND also
		        	// counts here.
		        	if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            	return;
		        	}
		        	if (playlist != null) {
			        	Intent i = new Intent();
			        	i.setAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        	i.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The static field is updated before the intent reaches broadcastManager.
			        	loadedPlaylist = playlist;
			        	i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
			        	i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        	broadcastManager.sendBroadcast(i);
		        	} else {
		        		Intent i = new Intent();
		        		i.setAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		i.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Carries the status loadPlaylist left (NOT_FOUND, STALE, ERROR_LOADING),
		        		// or LOADING if it returned early without setting one.
		        		i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
		        		i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		        		broadcastManager.sendBroadcast(i);
		        	}
	        	}
	        } else if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	//we expand the in-memory playlist, whereas with load, we force loading 
	        	//from file to ensure we have a fresh copy. 
	        	Playlist playlist = loadedPlaylist;
	        	if (playlist != null) {
		        	String playlistId = playlist.id;
		        	int filesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",  0);
		        	int titlesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",  0);
		        	int descriptionsResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0);
		        	int trackTypesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
		        	String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
		        	boolean saveAfterExpanding = false;
		        	// A null filename passes this check. savePlaylist then rejects it and reports
		        	// ERROR_SAVING.
		        	if (!"".equals(filename)) {
		        		saveAfterExpanding = intent.getBooleanExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        	}
		        	
		        	if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		        		playlist = null;
		        		return;
		        	} else if (playlist != null) {
			        	Resources resources = getResources();
			        	if (resources != null) {
			        		expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			        		if (expandTask != null) {
					        	// All four resource ids must be supplied; with the default 0,
					        	// getStringArray throws Resources.NotFoundException.
					        	String[] files = resources.getStringArray(filesResId);
					        	String[] titles = resources.getStringArray(titlesResId);
					        	String[] descriptions = resources.getStringArray(descriptionsResId);
					        	String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	// The builder starts from the id and name only, so the location
					        	// folder is copied over by hand.
					        	expandTask.folder = playlist.folder;
					        	playlist = expandTask.addTracks(files, titles, descriptions, trackTypes)
					        				.build();
			        		} else {
			        			playlist = null;
			        		}
			        	} else {
			        		playlist = null;
			        	}
		        	}
		        	// Uses playlistId captured earlier, because playlist may already be null here.
		        	if (expandTask != null && expandTask.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		        		return;
		        	}
		        	if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(loadedPlaylist);
		        		Intent i = new Intent();
		        		i.setAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        		i.addCategory(Intent.CATEGORY_DEFAULT);
		        		loadedPlaylist = playlist;
		        		i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        		broadcastManager.sendBroadcast(i);
		        		// Only saves after EXPANDED has been set and the expanded playlist stored
		        		// in loadedPlaylist.
		        		if (saveAfterExpanding) {
		        			savePlaylist(playlist, filename);
		        		}
		        	} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            	return;
		        	}
	        	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;        		
	        	}
	        } else if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.SAVE".equals(action)) {
	        	// Reports SAVING at once, even if savePlaylist then fails the null checks.
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME"); 
	        	savePlaylist(loadedPlaylist, filename);
	        } else if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.CANCEL".equals(action)) {
	        	//cancellation gets handled directly in on start, 
	        	//so we can immediately cancel a currently executing task
	        }
	    }	
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        
	        // Handled here instead of in onHandleIntent, which would queue the CANCEL behind the
	        // running task.
	        if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
	        }				
        }
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	

}
