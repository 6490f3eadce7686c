package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each status change is stored in shared preferences, and results are reported through local
 * broadcasts. CANCEL is acted on in onStartCommand rather than in the queue.
 */
public class Radio113794_PlaylistManager extends IntentService
{
	/** 
	 * We load (or we expand) the loaded playlist (or the expanded) *one* at the
	 *  same time, so having it in a static object suffices.
	 */
	private static Playlist  currentPlaylist  = null;

	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy, so they are volatile to keep those writes
	 * visible across threads.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it again.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager = null;

	public Radio113794_PlaylistManager ()
	{
		super ("Radio113794_PlaylistManager");
	}

	public static final String EXTRA_PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Radio113794.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL=ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND=ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Name of the shared preferences holding the last status
	private static final String PREFERENCES_NAME = "com.LorbeTix.MusicSince50.Radio113794.PlaylistManager";

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}

  /**
   * Return true if the last stored status is saving or expanding a playlist
   * @param wrapper the context used to read the stored status
   * @return true if saving or expanding
   */
	static boolean isSavingOrExpanding (ContextWrapper wrapper)
	{
		// Reads the stored value, not the instance field, so callers need no reference to a
		// running service; the value stays after the process ends.
		final PlaylistStatus lastStatus = readStatus(wrapper);
		return lastStatus == PlaylistStatus.SAVING
				|| lastStatus == PlaylistStatus.EXPANDING;
	}

  /**
   * Return true if the last stored status is loading or expanding a playlist
   * @param wrapper the context used to read the stored status
   * @return true if loading or expanding
   */
	static boolean isLoadingOrExpanding (ContextWrapper wrapper)
	{
		final PlaylistStatus lastStatus = readStatus(wrapper);
		return lastStatus == PlaylistStatus.LOADING
				|| lastStatus == PlaylistStatus.EXPANDING;
	}

  /**
   * Return true if the last stored status is expanding a playlist
   * @param wrapper the context used to read the stored status
   * @return true if expanding
   */
	static boolean isExpanding (ContextWrapper wrapper)
	{
		final PlaylistStatus lastStatus = readStatus(wrapper);
		return lastStatus == PlaylistStatus.EXPANDING;
	}

   @Override
  public void onCreate ()
  {
    super.onCreate ();
    // create broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance (this);
  }


  @Override
  public void onDestroy ()
  {
  	// While saving, the loader is not flagged cancelled on destruction; loads and expansions are.
  	if (status != PlaylistStatus.SAVING)
  	{
  		if (loader != null)
  			// Notify the loader we are cancelling the current loading process
  			if (loader.isPending() || loader.isRunning())
  				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
  	}

  	if (expander != null && (expander.isRunning() || expander.isPending()))
  		expander.cancel ();

  	super.onDestroy ();
  }

	/**
	 * 86,400,000 ms; the int product stays under 2,147,483,647 before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // one day

	/////////////////////////////////////////////////////////////////////////////
	// LOADING A PLAYLIST

	/**
	 * Create an Intent to load the playlist stored in the given file
	 * @return the Intent starting this service
	 */
	static Intent createLoadIntent (Context context  // the context used to start the IntentService
			, String filename // the name of the file to load
			)
	{
		// Create the Intent
		Intent intent = new Intent (ACTION_LOAD, null, context
				, Radio113794_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		// 0 turns off the age check, which loadPlaylist applies only when maxAgeMillis > 0. A LOAD
		// intent without this extra gets DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L); // no stale checking
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or finds no
	 * file. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, except on cancel or failure,
	 * where it keeps its previous value.
	 */
	private Playlist loadPlaylist (String filename // the name of the file to load
				, long maxAgeMillis
				)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistFile ();
		if (loader != null)
		{
			try
				{

  				// Get the current time as it must be compared with
					// the timestamp we get when loading the list
					// in order to check if the list is fresh or stale.
					long currentTimeMilliseconds = System.currentTimeMillis ();

					// load playlist from a file containing same data structure
					loader.open(this, filename);

					// Checked before the age test so a cancelled or failed load is never marked
					// STALE or FRESH.
					if (loader.isCancelled () || loader.hasFailed())
						{
						if (loader.hasFailed()) setStatus (PlaylistStatus.ERROR_LOADING);
						return null;
						}

					// Check if playlist is stale or not
					long playlistAge = currentTimeMilliseconds - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// maxAgeMillis 86,400,000, a file stamped 90,000,000 ms ago gives STALE and
					// null.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						setStatus (PlaylistStatus.STALE);
						return loadedPlaylist;
					}

					// currentPlaylist is not set here; onHandleIntent sets it only if no
					// cancellation is seen afterwards.
					loadedPlaylist = loader.read(this);
					setStatus (PlaylistStatus.FRESH);
					// Let the audio service know that a new playlist has been loaded
      		AudioService.onPlaylistLoaded(loadedPlaylist);

				}
			catch (java.io.FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Both copies are needed: the field feeds this instance's broadcasts, and the preference feeds
	 * readStatus callers elsewhere.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	static PlaylistStatus  readStatus (ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
		// A missing key means UNKNOWN. A stored string that is not a PlaylistStatus name makes
		// valueOf throw IllegalArgumentException.
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void saveStatus (String settingName, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit ();
			if (prefsEditor != null)
			{
				prefsEditor.putString (settingName, status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers must call setStatus first. A null filename or
	 * playlistId leaves that extra out.
	 */
	private void broadcastPlaylistError (String filename, String playlistId)
	{
		// Broadcast an error on handling a playlist
		Intent localIntent = new Intent();
		localIntent.setAction (BROADCAST_ERROR);
		localIntent.addCategory (Intent.CATEGORY_DEFAULT);
		localIntent.putExtra (EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra (EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast (localIntent);
	}
	/////////////////////////////////////////////////////////////////////////////////
  // SAVING A PLAYLIST

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * Save the given playlist to the file with the given name
	 * @param playlist the playlist to save
	 * @param filename the name of the file to write
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// Null and empty names are both rejected before the status moves to SAVING.
		if (playlist == null || filename == null || "".equals (filename))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastPlaylistError (filename, null);
			return;
		}

		// Must come before the loader is created: onDestroy leaves the loader uncancelled only
		// while status is SAVING.
		setStatus (PlaylistStatus.SAVING);

    loader = new Playlist.PlaylistFile (playlist);
    if (loader == null)
    	return;
    try
    {
    	loader.write(this, filename);
    	setStatus (PlaylistStatus.SAVED);
    	broadcastPlaylistSaved (filename);
    }
    catch (IOException e)
    {
    	e.printStackTrace ();
    	setStatus (PlaylistStatus.ERROR_SAVING);
    	broadcastPlaylistError (filename, null);
    }
	}

  /**
   * Report playlist has been saved to the calling activity
   * 
   * @param fileName the name of the saved file
   */
  private void broadcastPlaylistSaved (String fileName)
  {
    // We report the given playlist has been correctly saved
    Intent localIntent = new Intent();
    localIntent.setAction (BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory (Intent.CATEGORY_DEFAULT);
    localIntent.putExtra (EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast (localIntent);
  }

  /////////////////////////////////////////////////////////////////////////////
  // EXPAND A PLAYLIST

	/**
	 * @param playlist the playlist to expand
	 * @param fileName the name of the file to save the expanded playlist to
	 * @param fileNamesResourceId the resource with the list of file names
	 * @param menuTitlesResourceId the resource with the list of titles
	 * @param descriptionsResourceId the resource with the list of descriptions
	 * @param trackTypesResourceId the resource with the type of the tracks listed in fileNames
	 * @param saveAfterExpanding whether the expanded playlist is saved afterwards
	 * @return the expanded playlist, null if not expanded
	 */
	private Playlist expandPlaylist (Playlist playlist, String fileName, int fileNamesResourceId, int menuTitlesResourceId, int descriptionsResourceId, int trackTypesResourceId
			, boolean saveAfterExpanding)
	{
		final String playlistId = playlist.id;

		Playlist expandedPlaylist = null;
		// A CANCEL received before this expansion starts skips building entirely.
		if (cancelled)
		{
			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
			broadcastPlaylistError (null, playlist.id);
			return null;
		}
		else
		{
			Resources res = getResources ();
			if (res != null)
			{
				expander = new Playlist.PlaylistBuilder (playlist.id, playlist.name);

				if (expander != null)
				{
					// Each id must name a string array resource. The 0 default that onHandleIntent
					// uses for an absent extra names none, and getStringArray then throws
					// Resources.NotFoundException.
					String[] fileNames = res.getStringArray (fileNamesResourceId);
					String[] menuTitles = res.getStringArray (menuTitlesResourceId);
					String[] menuDescriptions = res.getStringArray (descriptionsResourceId);
					String[] trackTypes    = res.getStringArray (trackTypesResourceId);

					// Copy the playlist settings to the expander
					expander.id = playlist.id;

					expandedPlaylist = expander.addTracks (fileNames, menuTitles, menuDescriptions, trackTypes).build ();
				}
			}
		}
		// Cancellation wins over a finished build: the result is dropped and null returned, so
		// currentPlaylist stays unchanged.
		if (expander != null && expander.isCancelled ())
		{
			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
			broadcastPlaylistError (null, playlistId);
			return null;
		}

		if (expandedPlaylist != null)
		{
			// Let the audio service know that the playlist has been expanded
			setStatus (PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			// currentPlaylist is replaced before the broadcast so receivers that call
			// getCurrentPlaylist get the expanded list.
			if (expandedPlaylist != null)
			{
	    	// Save the new playlist as the current playlist
	    	currentPlaylist = expandedPlaylist;

				// Broadcast a playlist has been expanded
				Intent localIntent = new Intent();
				localIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
				localIntent.addCategory (Intent.CATEGORY_DEFAULT);
				localIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast (localIntent);
			}

			// Should we save the expanded playlist as well??
			if (saveAfterExpanding)
			{
				// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING. A failed
				// save still returns the expanded playlist.
				savePlaylist (expandedPlaylist, fileName);
			}
		}
		else
		{
			setStatus (PlaylistStatus.ERROR_EXPANDING);
			broadcastPlaylistError (null, playlistId);
		}

		return expandedPlaylist; // null if error expanding
	} // end expandPlaylist

	/////////////////////////////////////////////////////////////////////////////
	//
	@Override
	protected void onHandleIntent (Intent intent)
	{
		// Runs on the single worker thread, one intent at a time in arrival order.
		if (intent == null)
			return;
		final String action = intent.getAction ();
		if (ACTION_LOAD.equals(action))
		{
			setStatus (PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra (EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			final long maxAgeMilliseconds = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist loadedPlaylist = null;
			if (filename != null && !"".equals(filename))
				loadedPlaylist = loadPlaylist (filename, maxAgeMilliseconds);
			else
			{
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastPlaylistError (filename, null);
				return;
			}

			// Checked after the load returns, so a cancel during loading wins over a loaded result
			// and currentPlaylist keeps its old value. A cancelled expander left from an earlier
			// EXPAND also counts.
			if (cancelled || (loader != null && loader.isCancelled ()) 
				|| (expander != null && expander.isCancelled ()))
			{
				setStatus (PlaylistStatus.CANCELLED_LOADING);
				broadcastPlaylistError (filename, null);
			}
			else if (loadedPlaylist == null)
			{
				// Broadcast a playlist has not been loaded
				Intent localIntent = new Intent();
				localIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory (Intent.CATEGORY_DEFAULT);
				// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				localIntent.putExtra (EXTRA_STATUS, status.name());
				localIntent.putExtra (EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast (localIntent);
			}
			else if (loadedPlaylist != null)
			{
				// Broadcast a playlist has been loaded
				Intent localIntent = new Intent();
				localIntent.setAction (BROADCAST_PLAYLIST_LOADED);
				localIntent.addCategory (Intent.CATEGORY_DEFAULT);
				// Set before sending so receivers calling getCurrentPlaylist see the new list.
				currentPlaylist = loadedPlaylist;
				localIntent.putExtra (EXTRA_FILENAME, filename);
				localIntent.putExtra (EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast (localIntent);
			}

		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus (PlaylistStatus.EXPANDING);

			// Expansion works on whatever list the last load or expand left in currentPlaylist.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastPlaylistError (null, null);
			}
			else
			{
				int fileNamesResourceId   = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
				int trackTitlesResourceId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId= intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId  = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
  			final String saveFileName = intent.getStringExtra (EXTRA_FILENAME);
  			// A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
  			final boolean saveAfterExpanding = (!"".equals(saveFileName))
  				&& intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
				expandPlaylist (playlist
						, saveFileName
						, fileNamesResourceId, trackTitlesResourceId, descriptionsResourceId, trackTypesResourceId
						, saveAfterExpanding);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus (PlaylistStatus.SAVING);
			String saveFileName = intent.getStringExtra (EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist (currentPlaylist, saveFileName);
		}
		else if (ACTION_CANCEL.equals (action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL reaches a load or expansion still
	 * running on the worker thread. Through the queue it would only arrive after that work ended.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals (action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}

		// The super call still queues the intent, CANCEL included; onHandleIntent ignores it
		// there.
		return super.onStartCommand (intent, flags, startId);
	}
}
