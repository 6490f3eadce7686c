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
 * An {@link IntentService} subclass for managing a
 * {@link Playlist} by saving it to internal storage, loading it in 
 * from internal storage, or expanding it with entries taken from
 * string array resources.
 * <p>
 * Activities can request that a playlist be loaded, expanded or saved
 * by sending an intent with action {@link #ACTION_LOAD},
 * {@link #ACTION_EXPAND} or {@link #ACTION_SAVE} along with
 * appropriate extras to this service. An intent with action
 * {@link #ACTION_CANCEL} cancels any loading or expanding that
 * is going on.
 * <p>
 * Activities can check the last status of this service by calling
 * {@link #readStatus}.
 * <p>
 * Upon successful loading, an intent with action 
 * {@link #ACTION_PLAYLIST_LOADED} is broadcast with a category of
 * "android.intent.category.DEFAULT", with an extra with key
 * {@link #EXTRA_FILENAME} and an extra with key
 * {@link #EXTRA_PLAYLIST_ID} being set to the <code>playlistId</code>
 * of the loaded {@link Playlist}, which can then be retrieved by calling 
 * {@link #getLoadedPlaylist()}. 
 * <p>
 * If loading a playlist fails, an intent with action 
 * {@link #ACTION_PLAYLIST_NOT_LOADED} is broadcast with the same
 * category and with extras with keys {@link #EXTRA_STATUS} and
 * {@link #EXTRA_FILENAME}.
 * <p>
 * Upon successful expansion, an intent with action 
 * {@link #ACTION_PLAYLIST_EXPANDED} is broadcast with a category of
 * "android.intent.category.DEFAULT" and with an extra with key
 * {@link #EXTRA_PLAYLIST_ID} being set to the <code>playlistId</code>
 * of the expanded {@link Playlist}, which can then be retrieved by calling 
 * {@link #getLoadedPlaylist()}.
 * <p>
 * Upon successful saving, an intent with action 
 * {@link #ACTION_PLAYLIST_SAVED} is broadcast with a category of
 * "android.intent.category.DEFAULT" and with an extra with key
 * {@link #EXTRA_FILENAME} being set to the <code>fileName</code>
 * to which the {@link Playlist} was saved. 
 * <p>
 * If an error occurs or a request is cancelled while loading, expanding,
 * or saving a playlist, an intent with action {@link #ACTION_ERROR}
 * is broadcast, which has the same category as the other broadcast
 * actions and which contains an extra with key {@link #EXTRA_STATUS}
 * and, where known, extras with keys {@link #EXTRA_FILENAME}
 * and {@link #EXTRA_PLAYLIST_ID}. 
 */
public class Radio113811_PlaylistManager extends IntentService 
{
	/**
	 * Both the request actions and the broadcast actions start with this prefix, and getPrefix
	 * exposes it to other classes.
	 */
	private static final String	PREFIX = 
			"com.LorbeTix.MusicSince50.Radio113811.PlaylistManager.";
	
	/**
	 * The last status is stored under this name so that readStatus can read it without a running
	 * instance. Renaming it loses the stored status.
	 */
	private static final String	PREFS_NAME = 
			"com.LorbeTix.MusicSince50.Radio113811.PlaylistManager";
	
	private static final String	STATUS = "STATUS";
	
	private static final String	ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String	ACTION_PLAYLIST_LOADED = 
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String	ACTION_PLAYLIST_NOT_LOADED = 
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	ACTION_PLAYLIST_EXPANDED = 
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String	ACTION_PLAYLIST_SAVED = 
			PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String	ACTION_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * This prefix lacks the "Radio113811" part that PREFIX has, so extra keys cannot be built from
	 * getPrefix.
	 */
	private static final String	EXTRA_PREFIX = 
			"com.LorbeTix.MusicSince50.PlaylistManager.extra.";
	
	private static final String	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String	EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * This is set in onCreate, so it is non-null before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager			broadcaster;
	
	/**
	 * The field is static, so it outlives this service instance. Load, expand and
	 * setLoadedPlaylist all replace it, and save reads it.
	 */
	private static Playlist					loadedPlaylist;
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistFile	playlistStore;
	
	private volatile Playlist.PlaylistBuilder	playlistExpander;
	
	/**
	 * This is the in-memory copy of the status. The static checks read the stored preference
	 * instead.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only onStartCommand sets this flag, and it is never cleared, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean				cancelled;
	

	public Radio113811_PlaylistManager() 
	{
		super("Radio113811_PlaylistManager");
	}

	/**
	 * Called by other activities to construct an {@link Intent}
	 * to be sent to this service that will trigger it
	 * to load the playlist previously saved to the given file.
	 * <p>
	 * Will include extras for key {@link #EXTRA_FILENAME}
	 * <code>filename</code>, as well as
	 * for key {@link #EXTRA_MAX_AGE_MILLISECS} set to
	 * 0 milliseconds.
	 *
	 * @param context
	 * @param filename
	 * @return	an {@link Intent} with action {@link #ACTION_LOAD},
	 * 			destined to be sent to this service
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		
		intent = new Intent(ACTION_LOAD, null, context,
				Radio113811_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A value of 0 turns off the age check. An intent without this extra gets the one-day
		// default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	} //createLoadIntent
	
	/**
	 * Attempts to load the playlist previously saved to the given
	 * file in internal storage, as long as the stored
	 * {@link Playlist.PlaylistFile} was neither cancelled nor left
	 * unfinished and is not older than the given maximum age.
	 * <p>
	 * Sets {@link #status} to {@link PlaylistStatus#FRESH} on success,
	 * to {@link PlaylistStatus#STALE} if the file is too old,
	 * to {@link PlaylistStatus#NOT_FOUND} if the file does not exist, or
	 * to {@link PlaylistStatus#ERROR_LOADING} if it could not be read.
	 *
	 * @param filename
	 * @param maxAgeMillis	no age-checking is done at all unless
	 * 						it is greater than 0
	 * @return	the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist	playlist = null;
				
		playlistStore = new Playlist.PlaylistFile();
		
		if (playlistStore != null)
		{
			long	nowMillis;
			
			try 
			{
				// The time is taken before init, so the measured age does not include the time
				// spent reading the file.
				nowMillis = System.currentTimeMillis();
				
				// first attempt to load the PlaylistFile itself
				playlistStore.open(this, filename);
				
				// if the PlaylistFile is still unfinished,
				// or was cancelled at an earlier point, then
				// the Playlist will not be loaded
				if ((!playlistStore.isCancelled()) &&
					(!playlistStore.hasFailed()))
				{
					long	age;
					
					// For example, a timestamp 90,000 ms before now is stale when maxAgeMillis is
					// 60,000.
					age = nowMillis - playlistStore.timestamp;
					
					// if a maximum age was specified, the playlist
					// must not be older than it
					if (maxAgeMillis > 0L)
					{
						// A negative age means the stored timestamp is later than now. That is
						// also treated as stale.
						if ((age < 0)		||
							(age > maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
							return (playlist);
						} //if
					} //if
				
					// The read can still throw after init succeeded; that case ends as
					// ERROR_LOADING.
					playlist = playlistStore.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// pass along the newly loaded playlist
					// to the AudioService
					AudioService.onPlaylistLoaded(playlist);
				} //if
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				} //else
				
				return (playlist);
			} //try
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} //if
		
		return (playlist);
	} //loadPlaylist
	
	/**
	 * Attempts to read the status of this service directly
	 * from its stored SharedPreferences.
	 * 
	 * @return	the
	 * 			last stored status of this {@link IntentService},
	 * 			or {@link PlaylistStatus#UNKNOWN} if none was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences	prefs;
		PlaylistStatus		status = PlaylistStatus.UNKNOWN;
		String 				statusStr;
		
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((prefs != null) &&
			(prefs.contains(STATUS)))
		{
			statusStr = prefs.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name());
			
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant, so renaming a PlaylistStatus constant breaks reading stored values.
			status = PlaylistStatus.valueOf(statusStr);
		} //if
		
		return status;
	} //readStatus
	
	/**
	 * Retrieves the {@link #PREFIX} used to identify the
	 * actions and broadcast actions of this class.
	 * 
	 * @return see above
	 */
	public static String getPrefix()
	{
		return PREFIX;
	} //getPrefix
	
	/**
	 * Allows other classes to pass a new {@link Playlist} 
	 * as the {@link #loadedPlaylist}.
	 * 
	 * @param playlist	any {@link Playlist}, whether expanded or not
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		// No broadcast is sent, and the status is not changed.
		loadedPlaylist = playlist;
	} //setLoadedPlaylist

	/**
	 * Saves the given playlist to the given <code>fileName</code> in 
	 * internal storage.
	 * <p>
	 * Before saving, {@link #status} will be 
	 * set to {@link PlaylistStatus#SAVING}, and when it has finished
	 * that attribute will be set to
	 * {@link PlaylistStatus#SAVED}. If the playlist or file name
	 * is missing or saving fails, it is set to
	 * {@link PlaylistStatus#ERROR_SAVING} and an error is broadcast.
	 * 
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null or empty file name ends in ERROR_SAVING. The error broadcast omits a null name
		// but includes an empty one.
		if ((playlist != null) &&
			(fileName != null) &&
			(!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistFile(playlist);
		
			if (playlistStore == null) return;
		
			try 
			{
				playlistStore.write(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast the results of this successful save
				// operation
				broadcastPlaylistSaved(fileName);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} //catch IOException
		} //if
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	} //savePlaylist
	
	/**
	 * Always change the status through here. The broadcasts read the field, while readStatus and
	 * the static checks read the preference, so both must stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		writeStatusPreference(STATUS, status);
	} //setStatus
	
	/**
	 * Sends a {@link #ACTION_PLAYLIST_SAVED} intent
	 * with category "android.intent.category.DEFAULT"
	 * and an extra including the given file name.
	 * 
	 * @param fileName
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent	intent;
		
		intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcaster.sendBroadcast(intent);
	} //broadcastPlaylistSaved
	
	/**
	 * Writes a {@link PlaylistStatus} under the given key to the
	 * {@link SharedPreferences} specified by {@link #PREFS_NAME}.
	 * 
	 * @param key
	 * @param value
	 */
	private void writeStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences 				prefs;
		SharedPreferences.Editor 		editor;
		
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) 
		{
			editor = prefs.edit(); 
			if (editor != null)
			{
				editor.putString(key, value.name());

				// commit writes synchronously, so a readStatus right after this returns the new
				// value.
				editor.commit();
			} //if
		} //if
	} //writeStatusPreference
	
	/**
	 * Sends an {@link #ACTION_ERROR} intent
	 * with category "android.intent
	 * .category.DEFAULT" and an extra containing the
	 * current {@link #status} of this service, along with
	 * the given file name and playlist ID.
	 * 
	 * @param fileName	no file name extra if it is <code>null</code>
	 * @param playlistId	no playlist ID extra if it is <code>null</code>
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent	intent;
		
		intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current field is read here, so every caller must call setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		} //if
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} //if
		
		broadcaster.sendBroadcast(intent);
	} //broadcastError
	
	/**
	 * Retrieves the {@link #loadedPlaylist}, which is
	 * the last {@link Playlist} object that was loaded or expanded
	 * by this service or set through {@link #setLoadedPlaylist}.
	 * 
	 * @return see above
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	} //getLoadedPlaylist
	
	/**
	 * Helps other activities figure out if this service is busy
	 * expanding a {@link Playlist}, which is only possible
	 * if the stored status is
	 * {@link PlaylistStatus#EXPANDING}.
	 *  
	 * @return	whether or not this service is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// This reads the stored preference rather than a field, so it works from any component. It
		// reflects the last value written by setStatus.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	} //isExpanding
	
	/**
	 * Helps other activities figure out if this service is busy
	 * loading or expanding a playlist.
	 *  
	 * @return	whether or not this service is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	} //isLoadingOrExpanding
	
	/**
	 * Helps other activities figure out if this service is busy
	 * saving or expanding a playlist.
	 *  
	 * @return	whether or not this service is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	} //isSavingOrExpanding
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	} //onCreate
	
	/**
	 * Cancels any loading still done by the {@link Playlist.PlaylistFile}
	 * (unless this service is saving) and any expansion still done
	 * by the {@link Playlist.PlaylistBuilder}.
	 */
	@Override
	public void onDestroy()
	{
		// The store is left alone while saving, so a write in progress is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistStore != null) &&
			((playlistStore.isPending()) ||
			(playlistStore.isRunning())))
		{
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		} //if
		
		if ((playlistExpander != null) &&
			((playlistExpander.isPending()) || 
			(playlistExpander.isRunning())))
		{
				playlistExpander.cancel();
		} //if
		
		super.onDestroy();
	} //onDestroy

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A null intent returns without touching the status.
		if (intent == null) return;
		
		String 	action;
		
		action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// The status is set before the file name is checked, so isLoadingOrExpanding is true
			// for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			String	fileName;
			long	maxAgeMillis;
			
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			
			// defaults to one day
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			if ((fileName == null) ||
				("".equals(fileName)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(fileName, null);
			} //if
			else
			{
				Playlist	playlist;
				
				playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// Cancellation is checked before the result, so a cancelled load never replaces
				// loadedPlaylist, even when the read succeeded. A cancelled expander left from an
				// earlier expand counts too.
				if ((cancelled) ||
					((playlistStore != null) &&
					(playlistStore.isCancelled())) ||
					((playlistExpander != null) &&
					(playlistExpander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(fileName, null);
				} //if
				else if (playlist != null)
				{
					Intent	loadedIntent;
					
					loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The playlist is stored before the broadcast, so receivers that call
					// getLoadedPlaylist get this playlist.
					loadedPlaylist = playlist;
					
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
							playlist.id);
					
					broadcaster.sendBroadcast(loadedIntent);
				} //else if
				else
				{
					Intent	notLoadedIntent;
					
					notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// or ERROR_LOADING, which also covers a failed store.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					
					broadcaster.sendBroadcast(notLoadedIntent);
				} //else
			} //else
		} //if
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist						originalPlaylist, playlist;
			String							playlistId;
			int								filesResId, titlesResId,
											descriptionsResId, typesResId;
			String							fileName;
			boolean							saveAfterExpanding;
			
			playlist = null;

			// This is a snapshot, so a later setLoadedPlaylist does not change which playlist gets
			// expanded.
			originalPlaylist = loadedPlaylist;
			
			if (originalPlaylist != null)
			{
				// remember the ID of originalPlaylist for the
				// broadcasts below
				playlistId = originalPlaylist.id;
				
				// All four IDs are needed. A missing extra gives 0, which getStringArray rejects
				// with Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				fileName = intent.getStringExtra(EXTRA_FILENAME);

				// "".equals(null) is false, so a null file name can still set this flag.
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = 
						((!"".equals(fileName))							&&
						intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
	
				// This checks for a cancel that arrived before any resources were read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, originalPlaylist.id);
					return;
				} //if
				else if (originalPlaylist != null)
				{
					Resources		resources;
	
					resources = getResources();
					if (resources != null)
					{
						playlist = null;
						
						// The ID and name come from the original, so the expanded playlist keeps
						// the same playlistId.
						playlistExpander = new Playlist.PlaylistBuilder(
								originalPlaylist.id, 
								originalPlaylist.name);
	
						if (playlistExpander !=	null)
						{
							String[]		filesArray, titlesArray,
											descrsArray, typesArray;
	
							filesArray = 
								resources.getStringArray(filesResId);
							titlesArray = 
								resources.getStringArray(titlesResId);
							descrsArray = 
									resources.getStringArray
									(descriptionsResId);
							typesArray = 
								resources.getStringArray(typesResId);
	
							// Expansion changes only the entries.
							
							playlist = playlistExpander.
								addTracks(filesArray, titlesArray, 
										descrsArray, typesArray).build();
						} //if
					} //if
				} //else if
				
				// onStartCommand can cancel the expander while build runs. A cancel takes
				// precedence over a built playlist.
				if ((playlistExpander != null) &&
					(playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
				} //if
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// pass the original playlist along
					// to the AudioService
					AudioService.onPlaylistExpanded(originalPlaylist);
					
					if (playlist != null)
					{
						Intent	expandedIntent;
						
						expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// we can now set the static "loadedPlaylist" field, 
						// as we have now finished 
						// constructing the entire playlist 
						loadedPlaylist = playlist;
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
				
						broadcaster.sendBroadcast(expandedIntent);
					} //if
					
					// Saving runs after the expanded broadcast, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, fileName);
					} //if
				} //else if
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				} //else
			} //if
			else
			{
				// With no loaded playlist, there is neither a file name nor a playlist ID to
				// report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
			} //else
		} //else if
		else if (ACTION_SAVE.equals(action))
		{
			// The status is set before savePlaylist validates anything, so it is SAVING from the
			// start and onDestroy will not cancel the store.
			setStatus(PlaylistStatus.SAVING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(loadedPlaylist, fileName);
		} //else if
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		} //else if
	} //onHandleIntent
	
	/**
	 * IntentService handles queued intents one at a time on a worker thread. A cancel must act
	 * here on the main thread to reach work already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			// if we receive a request to cancel, then
			// this service keeps track of it,
			// and cancels any loading or expanding
			// it was running
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (playlistStore != null)
				{
					playlistStore.state = 
							Playlist.PlaylistFile.LoaderState.CANCELLED;
				} //if
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				} //if
				
				// stopSelf() without a start ID stops the service regardless of other start
				// requests.
				stopSelf();
			} //if
		} //if
		
	    // The super call is still needed: it is what queues this intent for onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	} //onStartCommand
	
} //Radio113811_PlaylistManager
