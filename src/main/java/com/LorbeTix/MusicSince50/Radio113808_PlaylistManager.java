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
 * Application service for managing (loading, expanding and saving) playlists.
 */
public class Radio113808_PlaylistManager extends IntentService
{
	// Loader
	private volatile Playlist.PlaylistFile loader;

	// Expander
	private volatile Playlist.PlaylistBuilder expander;

	// Cancel flag
	private volatile boolean cancelled;

	// The current playlist
	private static Playlist loadedPlaylist;

	// Broadcast manager and current status	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrored into shared preferences by setStatus, so the static queries below can read it
	 * without an instance. broadcastError and the not-loaded broadcast send this value, so set it
	 * before sending either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService needs a no-argument constructor so the system can create it; the name passed
	 * is used for the worker thread.
	 */
	public Radio113808_PlaylistManager()
	{
		super("Radio113808_PlaylistManager");
	}

	// Name of the shared preferences holding the status
	static private final String PREFS_NAME = "com.LorbeTix.MusicSince50.Radio113808.PlaylistManager";

	// Actions
	static private final String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.action.";
	static private final String ACTION_LOAD =
		ACTION_PREFIX + "LOAD";
	static private final String ACTION_EXPAND =
		ACTION_PREFIX + "EXPAND";
	static private final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";
	static private final String ACTION_CANCEL =
		ACTION_PREFIX + "CANCEL";
	
	// Broadcast prefix
	static private final String BROADCAST_PREFIX = "com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.broadcast.";

	// Extras prefix
	static private final String EXTRAS_PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.extra.";

	// Intent extras
	static private final String EXTRA_FILES_RES_ID =  EXTRAS_PREFIX + "FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID =  EXTRAS_PREFIX + "TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID =  EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	static private final String EXTRA_FILENAME =  EXTRAS_PREFIX + "FILENAME";
	static private final String EXTRA_MAX_AGE_MILLISECS =  EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Broadcasts
	static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras
	static private final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
	static private final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	
	// Create an intent to load a playlist
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit component, so only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio113808_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		// Specify not to check the playlist age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// Load the previously-saved playlist from a file and return it
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
    	// Returns null when the load is cancelled, failed, stale, missing or unreadable. A failure
    	// sets ERROR_LOADING; a cancel leaves the status unchanged, so it stays LOADING when called
    	// from onHandleIntent. Only a fresh playlist is passed to AudioService.
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistFile();
		if (null == loader)
		{
			return playlist;
		}
		
		try
		{
			// Taken before loading, so time spent reading the file does not count toward the age.
			// With maxAgeMS 86,400,000 (one day), a timestamp 90,000,000 ms before now is stale. A
			// timestamp 1 ms after now counts as from the future and is stale too.
			long now = System.currentTimeMillis(); 
			
			// Load the playlist from the file
			loader.open(this, filename);
			
			// If the loader is interrupted, or the loader encountered an error
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// Return null
				return playlist;
			}
			
			// Otherwise, determine if the loaded playlist is too old
			long playlistAge = now - loader.timestamp;
			
			// If MaxAge is not zero and:
			if ((maxAgeMS > 0) &&
				( // Playlist is from the future OR	
					(playlistAge < 0) ||
					// Playlist is too old
					(playlistAge > maxAgeMS)
				))
			{
				// Set the status to stale
				setStatus(PlaylistStatus.STALE);
				
				// Return null
				return playlist;
			}
			
			// The loaded playlist is not too old. Get the loaded playlist from the loader class
			playlist = loader.read(this);
			
			setStatus(PlaylistStatus.FRESH);
		
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch must
			// come before IOException, its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
	
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	
    	return playlist;
    }

	// Read the current playlist status from persistent storage
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	// UNKNOWN when nothing has been saved yet. A stored name that matches no PlaylistStatus
    	// constant makes valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	// Mode 0 is Context.MODE_PRIVATE.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);

    	if (null != prefs)
    	{
    		if (prefs.contains("STATUS")) 
    		{
    			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}

    	return status;
	}

	public static String getActionPrefix() 
	{
		return "com.LorbeTix.MusicSince50.Radio113808.PlaylistManager.";
	}

	/**
	 * loadedPlaylist is static, so it persists between intents and is shared with callers outside
	 * the service.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Radio113808_PlaylistManager.loadedPlaylist = playlist;
	}

	// Save the playlist
    private void savePlaylist(Playlist playlist, String filename)
    {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
		// broadcast.
		if ((null != playlist) && (null != filename) &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Create the loader from the playlist
			loader = new Playlist.PlaylistFile(playlist);
	
			if (null != loader)
			{
				try
				{
					// Save the loader to a file
					loader.write(this, filename);				
			    	
					// SAVED is stored before the broadcast, so a receiver reading the status sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					
			        // Send a broadcast of the saved (and expanded) playlist filename
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					// The status is set first because broadcastError sends the current status.
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);	
		}
    }

	// Set the current playlist status and save it to persistent storage
    private void setStatus(PlaylistStatus s)
    {
    	// The field is set before saving, so any broadcast sent after this call carries the new
    	// value.
    	this.status = s;

    	saveStatus("STATUS", s);
	}

	// Broadcast an intent that a playlist has been saved
    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
    	
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	intent.putExtra(EXTRA_FILENAME, filename);

    	broadcastManager.sendBroadcast(intent);
    }

    // Save the current status in persistent storage
    private void saveStatus(String k, PlaylistStatus s)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

    	if (null != prefs)
    	{
			SharedPreferences.Editor prefsEditor = prefs.edit();
		    	
			if (null != prefsEditor)
	    	{
				String v = s.name();
				
				prefsEditor.putString(k, v);
		    	// commit returns only after the value is stored, so readStatus sees it as soon as
		    	// this returns.
		    	prefsEditor.commit();
			}
		}
	}

	// Broadcast the error status
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
    	
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	// Always carries the status. The filename and playlist ID are added only when non-null.
    	intent.putExtra(EXTRA_STATUS, status.name());

    	if (null != filename)
    	{
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (null != playlistId)
    	{
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}

    	broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{ 
		boolean isExpanding = 
			(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}

	// Determine if a background load or expand operation is already executing
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
		// Reads the persisted status, so it answers from any component without an instance of the
		// service.
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean isLoadingOrExpanding =
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
    }

	// Determine if a background playlist save operation is already executing
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean isSavingOrExpanding =
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
		
		return isSavingOrExpanding;
    }

	@Override
	public void onCreate() 
	{
		// Create the broadcast receiver manager
		super.onCreate();
		// onCreate runs before onHandleIntent, so every handler and broadcast helper can rely on
		// this.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Cleanup if interrupted
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning()))
		{
			// Loads are stopped by setting the loader state directly. This is skipped while the
			// status is SAVING, so a save already under way is not marked cancelled.
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// IntentService can deliver a null intent when the service is restarted after its process
		// has gone away.
		if (null == intent)
		{
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{    
			// Persisted first, so isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);

            // Get the name of the file to load from the intent
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Get the maximum allowable age in milliseconds (0: Don't check; Default: 1 day)
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

			// A null or empty filename skips loading and is reported as ERROR_LOADING.
			if ((null != filename) && !"".equals(filename))
			{
               // Load the playlist from the specified file
				Playlist playlist = loadPlaylist(filename, maxAgeMS);
	
				// If not cancelled
				if (!cancelled &&
					((null == loader) || !loader.isCancelled())   &&
					((null == expander) || !expander.isCancelled()))
				{
					// If a playlist was successfully loaded
					if (null != playlist)
					{
						if (null != playlist)
				    	{
							Intent i = new Intent();
							
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers can fetch it through
							// getLoadedPlaylist.
							Radio113808_PlaylistManager.loadedPlaylist = playlist;
			    			
							i.putExtra(EXTRA_FILENAME, filename);
					    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			
					    	broadcastManager.sendBroadcast(i);
				    	}
					}
					else
					{
						Intent i = new Intent();
						
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

				    	// Carries the status set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
				    	// or still LOADING when the loader was cancelled.
				    	i.putExtra(EXTRA_STATUS, status.name());
		    			i.putExtra(EXTRA_FILENAME, filename);

		    			broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					// Reached on a cancel request, or when the loader or expander reports
					// cancellation. Any playlist just read is then not stored.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
	
					broadcastError(filename, null);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
			}
		}
		else
		if (ACTION_EXPAND.equals(action))
		{
			// Persisted first, so isExpanding, isLoadingOrExpanding and isSavingOrExpanding all
			// report true during the build.
			setStatus(PlaylistStatus.EXPANDING);

			// Get the current playlist
			Playlist e = null;
			// Expansion works on the playlist left by an earlier LOAD or setLoadedPlaylist. With
			// none, it is reported as ERROR_EXPANDING.
			Playlist playlist = Radio113808_PlaylistManager.loadedPlaylist;

			if (null == playlist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	
				broadcastError(null, null);
			}
			else
			{
				// Get the playlist ID
				String playlistId = playlist.id;

		    	// All four resource IDs must be supplied. A missing extra reads as 0, which names
		    	// no resource, so getStringArray below would throw Resources.NotFoundException.
		    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? 
							false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// If not cancelled
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
					broadcastError(null, playlist.id);
					return;
				}
				else 
				// If a playlist was successfully loaded
				if (null != playlist)
				{
					Resources resources = getResources();

					if (null != resources)
					{
						// Create the playlist expander
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			
						if (null != expander)
						{
							// Get the resources
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
			
							// Preserve the existing playlist metadata
			
							// Expand the playlist
							e = expander.addTracks(files, titles, descriptions, trackTypes).
									build();;
						}
					}
				}
				
				if (null != expander)
				{
					// A cancel that arrives during the build stops here, before the result
					// replaces the loaded playlist or is saved.
					if (expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						
						return;
					}
				}
				
				// If the playlist was successfully expanded
				if (null != e)
	            {
					setStatus(PlaylistStatus.EXPANDED);

			    	AudioService.onPlaylistExpanded(playlist);
					
					if (null != e)
			    	{
						Intent i = new Intent();
						
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
		
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						Radio113808_PlaylistManager.loadedPlaylist = e;
		    			
				    	i.putExtra(EXTRA_PLAYLIST_ID, e.id);
		    			
				    	broadcastManager.sendBroadcast(i);
			    	}

					if (saveAfterExpanding)
					{
						// Runs on the same worker thread, so SAVED or ERROR_SAVING overwrites
						// EXPANDED.
						savePlaylist(e, filename);
					}
	            }
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			}
	    }
		else
		if (ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is currently loaded, expanded or not. With none loaded,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(Radio113808_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    }
		else
    	if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do: cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so cancellation acts here instead of waiting in the queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
	
			// Cancel any in process loader and expander
			if (null != loader)
			{
		    	loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		    
			if (null != expander)
			{
				expander.cancel();
			}
		
			// Stopping also brings on onDestroy, which cancels a loader or expander that is still
			// running.
			stopSelf();
		}

		// The cancel intent is still passed on, so it is queued for onHandleIntent too, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
