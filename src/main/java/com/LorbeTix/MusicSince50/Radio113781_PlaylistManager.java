/*
 * Runs playlist loading, expansion and saving as a background IntentService on a single worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in the volatile status field and in private SharedPreferences, so static helpers such as
 * readStatus and isLoading can query progress from any ContextWrapper. LOAD reads a playlist file
 * and publishes it as the static currentPlaylist. EXPAND needs that playlist, rebuilds it from
 * four string-array resources, replaces it and can save the result; SAVE writes currentPlaylist to
 * a file. CANCEL is acted on in onStartCommand as soon as the intent arrives, by marking the
 * loader and builder that the worker checks after each step.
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

public class Radio113781_PlaylistManager extends IntentService
{
  /**
   * Staleness limit for LOAD, in milliseconds; zero or a negative value turns off the age check in
   * loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS
  		= "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // File to load when action LOAD received
  private static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";

  // Resource ids of string arrays, used when action EXPAND received
  private static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  // Flag indicating whether expanded playlist should be saved under EXTRA_FILENAME
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Carries the status name on NOT_LOADED and ERROR broadcasts, so receivers can tell, for
   * example, STALE from NOT_FOUND.
   */
  private static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
  
  private static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";

  // Broadcast intents
  private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

  // Service actions
  private static final String ACTION_LOAD = "com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.action.LOAD";
  
  private static final String ACTION_EXPAND = "com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.action.EXPAND";

  private static final String ACTION_SAVE = "com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.action.SAVE";
  
  private static final String ACTION_CANCEL = "com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.action.CANCEL";

  /**
   * Static, so it is shared by every instance of the service and by
   * getCurrentPlaylist/setCurrentPlaylist; EXPAND and SAVE work on whatever was last stored here.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Holds the reader during LOAD and the writer during SAVE, because savePlaylist replaces it;
   * onDestroy and CANCEL act on whichever one is current.
   */
  private volatile Playlist.PlaylistFile loader = null;
  
  /**
   * Set only by EXPAND and never cleared, so its cancelled state is still checked by later LOAD
   * intents handled by this instance.
   */
  private volatile Playlist.PlaylistBuilder builder = null;

  /**
   * Set by CANCEL in onStartCommand and read by the worker; nothing in this class resets it.
   */
  private volatile boolean cancelled = false;

  // Used for broadcasting our status (see PlaylistStatus) to all who care
  private LocalBroadcastManager broadcastManager;
  
  // Published status, see PlaylistStatus
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A max age of zero skips the staleness check, so any existing file is read regardless of its
   * timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio113781_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Radio113781_PlaylistManager()
  {
    super("Radio113781_PlaylistManager");
  }

  /**
   * Returns the status last persisted by setStatus, or UNKNOWN when nothing has been written yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Uses the same preferences name as writeStatus, so callers outside the service see the status
    // the worker last wrote.
    SharedPreferences prefs = context.getSharedPreferences(getPrefix(), MODE_PRIVATE);

    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
     {
        // Will throw IllegalArgumentException if value is invalid (shouldn't happen).
    	  status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Unless status is SAVING, cancel a running load or save.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    {
      loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    
    if ((builder != null) && (builder.isPending() || builder.isRunning()))
    {
      builder.cancel();
    }

    super.onDestroy();
  }

  // Runs on the IntentService worker thread.
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no action, so it is ignored.
    if (intent == null) return;

    String action = intent.getAction();

    if (ACTION_LOAD.equals(action))
    {
      this.setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The limit defaults to 86400000 ms (24 hours) only when the extra is absent; intents built
      // by createLoadIntent always carry 0.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);

      // A missing or empty filename fails before any loader is created; when it was null, the
      // error broadcast carries no filename.
      if ((filename == null) || "".equals(filename))
      {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
    	  return;
      }

      // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and returns
      // null unless the fresh read succeeded.
      Playlist newPlaylist = this.loadPlaylist(filename, maxAge);

      // Cancellation takes priority over the result: the flag, a cancelled loader, or a builder
      // left cancelled by an earlier EXPAND all give CANCELLED_LOADING, even when a playlist was
      // read.
      if (this.cancelled
    		  || (loader != null && loader.isCancelled())
    	   	  || (this.builder != null && this.builder.isCancelled()))
      {
        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        this.broadcastError(filename, null);
      }
      else if (newPlaylist == null)
      {
        // Reached when nothing was cancelled and no playlist came back; the status set by
        // loadPlaylist says why.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
      }
      else // newPlaylist != null
      {
        if (newPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist get the
          // new playlist.
          currentPlaylist = newPlaylist;

          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

          broadcastManager.sendBroadcast(broadcast);
        }
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
    	this.setStatus(PlaylistStatus.EXPANDING);

      // EXPAND works only on a playlist stored by an earlier LOAD or by setCurrentPlaylist;
      // without one it ends with ERROR_EXPANDING and no id.
      Playlist oldPlaylist = currentPlaylist;

      if (oldPlaylist == null)
      {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
        return;
      }

      String playlistId = oldPlaylist.id;
      Playlist newPlaylist = null;
    
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, and savePlaylist then reports ERROR_SAVING after the
      // expansion broadcast has gone out.
      boolean saveExpandedPlaylist = !"".equals(filename) &&
      		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // Only the flag is checked before building; a builder cancelled during addTracks or build is
      // caught by the check that follows.
      if (this.cancelled)
      {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, oldPlaylist.id);
        return;
      }
      else if (oldPlaylist != null)
      {
        Resources resources = getResources();

        if (resources != null)
        {
          // The builder takes the old id and name; only the tracks come from the resource arrays.
          this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

          if (this.builder != null)
          {
          	String[] files = resources.getStringArray(filesResId);
          	String[] titles = resources.getStringArray(titlesResId);
          	String[] descriptions = resources.getStringArray(descriptionsResId);
          	String[] trackTypes = resources.getStringArray(trackTypesResId);
          	
          	// The screen hands over a playlist without tracks; the arrays fill it

            newPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Checked before the result, so a build cancelled midway reports CANCELLED_EXPANDING with
      // the old id even if it returned a playlist.
      if ((this.builder != null) && this.builder.isCancelled())
      {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, playlistId);
      }
      else if (newPlaylist != null)
      {
        this.setStatus(PlaylistStatus.EXPANDED);

        // AudioService receives the playlist as it was before expansion, because currentPlaylist
        // has not been replaced yet.
        AudioService.onPlaylistExpanded(oldPlaylist);
        
        if (newPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = newPlaylist;

          broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

          broadcastManager.sendBroadcast(broadcast);
        }

        // The save comes after the EXPANDED broadcast, so the status moves on from EXPANDED to
        // SAVING and then to SAVED or ERROR_SAVING.
        if (saveExpandedPlaylist)
        {
        	// Save the expanded playlist under the given filename.
        	this.savePlaylist(newPlaylist, filename);
        }
      }
      else // newPlaylist == null
      {
    	  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    	  this.broadcastError(null, playlistId);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      this.setStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // When no playlist is stored, savePlaylist turns this into ERROR_SAVING with an error
      // broadcast.
      this.savePlaylist(currentPlaylist, filename);
    }
    else if (ACTION_CANCEL.equals(action))
    {
    	// Handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs as each intent arrives, before the worker queue reaches it, which is what lets CANCEL
    // reach work that is already running on the worker.
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_CANCEL.equals(action))
      {
        this.cancelled = true;

        if (this.loader != null)
        {
          this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (builder != null)
        {
        	builder.cancel();
        }
        
        // Stopping the service also leads to onDestroy, which repeats the cancellation checks.
        this.stopSelf();
      }
    }

    // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does nothing
    // with CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Opens the file, then checks for cancellation or failure, then checks the file's age, and reads
   * only when the file is fresh; exceptions become a status that is set after the try.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist loadedPlaylist = null;
    PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
    this.loader = new Playlist.PlaylistFile();

    if (this.loader != null)
    {
      try
      {
    	long now = System.currentTimeMillis();

        this.loader.open(this, filename);
        
        if (this.loader.isCancelled() || this.loader.hasFailed())
        {
            // A failed open sets ERROR_LOADING; a cancelled one leaves the status at LOADING, and
            // the caller then reports CANCELLED_LOADING.
            if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        	// Do nothing
        }
        else
        {
      	  long age = now - this.loader.timestamp;

          // With maxAge 86400000 and a file written 90000000 ms ago, age exceeds maxAge and the
          // result is STALE; a timestamp in the future gives a negative age and is also STALE.
          if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
          {
        	  this.setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // FRESH and the AudioService callback come after the read, so an IOException thrown by
            // read skips both and leaves ERROR_LOADING.
            loadedPlaylist = this.loader.read(this);
    
            this.setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();

        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
    }

    if (errorStatus != PlaylistStatus.UNKNOWN)
    {
      this.setStatus(errorStatus);
    }

    return loadedPlaylist;
  }

  /**
   * Checks the inputs, then writes through a new PlaylistFile held in loader, moving the status to
   * SAVING and then to SAVED or ERROR_SAVING, each with its broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || "".equals(filename))
    {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }
    
    this.setStatus(PlaylistStatus.SAVING);

    // While the status is SAVING, onDestroy leaves this writer alone, but CANCEL still marks it
    // cancelled.
    this.loader = new Playlist.PlaylistFile(playlist);

    if (this.loader == null)
    {
      return;
    }

    try
    {
      this.loader.write(this, filename);

      this.setStatus(PlaylistStatus.SAVED);

      this.broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
        e.printStackTrace();

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
  }

  /**
   * Every change is persisted, so readStatus reflects the worker's progress for other components.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    this.writeStatus("STATUS", status);
  }

  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = this.getSharedPreferences(getPrefix(), MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit() blocks until the write finishes; callers of setStatus run on the worker thread,
        // not the main thread.
        editor.commit();
      }
    }
  }

  static boolean isLoading(ContextWrapper context)
  {
  	PlaylistStatus status = readStatus(context);
  	
  	// EXPANDING counts as loading as well.
  	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
  	PlaylistStatus status = readStatus(context);

    // True for SAVING and also for EXPANDING, since an expansion can go on to save.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context)
  {
  	return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
  	return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
  	currentPlaylist = playlist;
  }
  
  /**
   * Serves as the shared prefix of the broadcast actions and as the SharedPreferences name; the
   * static broadcast fields call it during class initialisation.
   */
  public static String getPrefix()
  {
    return "com.LorbeTix.MusicSince50.Radio113781.PlaylistManager.";
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);

    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    // Every error broadcast carries the current status name; the filename and playlist id are
    // added only when they are non-null.
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    this.broadcastManager.sendBroadcast(broadcast);
  }
}
