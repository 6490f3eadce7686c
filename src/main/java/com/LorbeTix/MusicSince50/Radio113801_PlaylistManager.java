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
 * Loads, saves and expands playlists
 * 
 */
public class Radio113801_PlaylistManager extends IntentService 
{
    // Base name for intents related to this service
    private static final String ACTION_PREFIX 
        = "com.LorbeTix.MusicSince50.Radio113801.PlaylistManager.";
    // Actions handled by this service
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Extras for intents related to this service
    private static final String EXTRA_FILENAME
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";    
    /**
     * A value of 0 means no age limit. When the extra is absent, DEFAULT_MAX_AGE_MILLISECS
     * applies: 24 h × 3600 s × 1000 = 86400000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS 
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Default maximum playlist age (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // Filenames of interest
    private static final String PREFERENCES_FILENAME
        = "com.LorbeTix.MusicSince50.Radio113801.PlaylistManager";
    
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so every instance in the process shares it. Load and expand set it; save and expand
     * read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class resets this flag. Once a cancel arrives, every later intent this
     * instance handles sees it.
     */
    private volatile boolean cancelled;
    
    /**
     * Create an Intent for loading a playlist
     * @param ctx context
     * @param filename   filename of playlist to load
     * @return  the Intent
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent;

        intent = new Intent(
                      ACTION_LOAD,
                      null,
                      ctx,
                      Radio113801_PlaylistManager.class);
        intent.putExtra(Radio113801_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the age check, so playlists loaded through this intent are never reported as
        // STALE.
        intent.putExtra(Radio113801_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist
     * @param filename    filename of playlist to load
     * @param maxAgeMillisecs     maximum age of the playlist before it is 
     *                    regarded as too stale (0 for no age limit)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;        
        long playlistAgeMillisecs;        

        // Stored in the field rather than a local so that a cancel from onStartCommand or
        // onDestroy can reach the running read.
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null)
        {
            try 
            {
                // Remember now so age is measured as near as possible to when the playlist was retrieved
                playlistAgeMillisecs = System.currentTimeMillis();
                // Fetch the playlist from the local filesystem    
                fileTask.open(this, filename);                             
                // Stop if the file task was cancelled or failed
                if (fileTask.isCancelled() || fileTask.hasFailed())
                {
                    // Returns null. A failed read sets ERROR_LOADING; a cancelled one leaves the
                    // status at LOADING. The caller then decides between a cancelled error and a
                    // not-loaded broadcast.
                    if (fileTask.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }   
                
                // Age is the start time minus the file's timestamp. For example, a start of 5000
                // and a timestamp of 2000 give an age of 3000 ms.
                playlistAgeMillisecs = playlistAgeMillisecs - fileTask.timestamp;
                // Check that the playlist is not too old
                if (maxAgeMillisecs > 0)
                {
                    // A negative age means the file's timestamp is later than the start time. It
                    // counts as stale too, but only while a limit is set.
                    if ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))
                    {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }                                                    
                // Parse the playlist received                                               
                result = fileTask.read(this);
                // Playlist successfully loaded
                setStatus(PlaylistStatus.FRESH); 
                
                // Pass the newly loaded playlist to the audio service
                AudioService.onPlaylistLoaded(result);                
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, not as a load error, and null is
                // returned.
                setStatus(PlaylistStatus.NOT_FOUND);                    
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                                
            }
        }           
        return result;
    }
    
    /**
     * Read current loading status
     * @param ctx    the application context
     * @return   the status, or UNKNOWN if it was not found
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        settings = ctx.getSharedPreferences(PREFERENCES_FILENAME, 
                                            Context.MODE_PRIVATE);        
        if (settings != null)
        {
            if (settings.contains(PREFERENCES_STATUS_KEY))
            {
                // valueOf throws IllegalArgumentException if the stored string does not name a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(
                             settings.getString(PREFERENCES_STATUS_KEY, 
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }        
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Set the shared playlist object (passed between the various loading and
     * expanding services)
     * @param playlist    the playlist to store
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }
    
    /**
     * Save the given playlist
     * @param playlist     the new playlist
     * @param filename    filename of the playlist
     */
    private void savePlaylist(Playlist playlist, String filename)
    {        
        // The error broadcast carries ERROR_SAVING as its status, so the status must be set first.
        if ( (playlist == null) || (filename == null) || ("".equals(filename)) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is set before the write starts so that onDestroy leaves this file task running.
        setStatus(PlaylistStatus.SAVING);                                        
        // This replaces any earlier load task in the field, so a later cancel only reaches the
        // save.
        fileTask = new Playlist.PlaylistFile(playlist);        
        if (fileTask != null)
        {
            try 
            {
                fileTask.write(this, filename);                                                            
                // Playlist successfully saved
                setStatus(PlaylistStatus.SAVED); 
                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();                
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    public Radio113801_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Radio113801_PlaylistManager");        
    }            
    
    /**
     * Send a broadcast to notify that the playlist was saved 
     * @param filename    filename of the playlist
     */
    private void broadcastSaved(String filename)
    {
        final Intent broadcastSavedIntent = new Intent();
        broadcastSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastSavedIntent.putExtra(Radio113801_PlaylistManager.EXTRA_FILENAME, 
                                      filename);
        broadcaster.sendBroadcast(broadcastSavedIntent);     
    }      
    
    /**
     * Store current load status
     * @param name         the name of the status item
     * @param status       the status to store
     */    
    private void saveStatus(String name,
                            PlaylistStatus           status)
    {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        
        settings = getSharedPreferences(PREFERENCES_FILENAME, 
                                        Context.MODE_PRIVATE);        
        if (settings != null)
        {
            editor = settings.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }      
    
    /**
     * Broadcast an error
     * @param filename   the filename (null not to add this extra)
     * @param playlistId the ID of the playlist that was expanded 
     *                   (null not to add this extra)
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastErrorIntent = new Intent();
        
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so every caller must call setStatus before broadcastError.
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastErrorIntent);            
    }    

    /**
     * Get the shared playlist object (passed between the various loading and
     * expanding services)
     * 
     * @return   shared playlist object 
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }    

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }        
    
    /**
     * Is the service currently loading or expanding a playlist?
     * @param ctx    the application context
     * @return   true if a load or expand operation is in progress     
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status;

        status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));    
    }            
    
    /**
     * Is the service currently saving or expanding a playlist?
     * @param ctx    the application context
     * @return   true if a save or expand operation is in progress     
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status;

        status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));    
    }   
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }    
    
   /**
     * Release any current tasks
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            // Don't cancel a save since that would result in the data being lost
            if (fileTask != null)
            {
                if ( (fileTask.isPending()) || (fileTask.isRunning()) )
                {
                    fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        // The expand task is cancelled whatever the current status is, even during a save.
        if (expandTask != null)
        {
            // Cancel any existing expand task
            if ( (expandTask.isPending()) || (expandTask.isRunning()) )
            {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }    
    
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null)
        {
            String filename;
            Resources res;
            Playlist playlist;
            long maxAgeMillisecs;
            String action = intent.getAction();
            int filesResId;
            int titlesResId;            
            int descriptionsResId;   
            int trackTypesResId;            
            boolean saveAfterExpanding;
            String playlistId = null;
            // An empty filename in an expand intent turns off saving after expanding.
            final String EMPTY_STRING = "";
            
            // Load a playlist
            if ( ACTION_LOAD.equals(action) )
            {
                // Stored before any checks so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                      DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);                                    
                    broadcastError(filename, null);
                    return;
                }
                // Null here means stale, not found, a read error, or a cancelled or failed read.
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Make sure that the load hasn't been cancelled
                if ( (cancelled) || 
                     ((fileTask != null) && (fileTask.isCancelled())) ||
                     ((expandTask != null) && (expandTask.isCancelled())) )
                {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }                                                
                if (playlist != null)
                {    
                    if (playlist != null)
                    {  
                        final Intent broadcastLoadedIntent = new Intent();

                        broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers calling
                        // getSharedPlaylist get this playlist.
                        sharedPlaylist = playlist;
                        broadcastLoadedIntent.putExtra(Radio113801_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastLoadedIntent);
                    }
                }
                else
                {
                    final Intent broadcastNotLoadedIntent = new Intent();
                    
                    broadcastNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the read was cancelled.
                    broadcastNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastNotLoadedIntent.putExtra(Radio113801_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastNotLoadedIntent);
                }
            }
            else if ( ACTION_EXPAND.equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setSharedPlaylist cannot swap the
                // source partway through expanding.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }                
                playlistId = sourcePlaylist.id;
                // Get the resource IDs of the playlist arrays
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string turns saving off. A null filename still saves when asked,
                // and that save then ends in ERROR_SAVING.
                if (EMPTY_STRING.equals(filename))
                {
                    saveAfterExpanding = false;
                }
                else
                {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                
                // Covers a cancel that arrived before expansion started. In that case no builder
                // is created.
                if (cancelled)
                {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else
                {
                    playlist = null;
                    if (sourcePlaylist != null)
                    {
                        res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so that a cancel from onStartCommand or
                            // onDestroy reaches the builder.
                            this.expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expandTask != null)
                            {
                                // All four resource ID extras are needed. With the default 0,
                                // getStringArray throws Resources.NotFoundException.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Source metadata is copied before tracks are added, so the built
                                // playlist carries it.
                                
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }    
                        }                    
                    }
                }
                // Make sure that the expansion hasn't been cancelled
                if ( (expandTask != null) && (expandTask.isCancelled()) )
                {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Covers a cancel that arrived while the builder was running.
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {                                                          
                    setStatus(PlaylistStatus.EXPANDED);                                        
                    
                    // Notify the audio service about the expanded playlist
                    AudioService.onPlaylistExpanded(sourcePlaylist);    
                    if (playlist != null)
                    {                                                
                        final Intent broadcastExpandedIntent = new Intent();
                        
                        broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later save or expand
                        // works on it.
                        sharedPlaylist = playlist;
                        broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastExpandedIntent);
                    }                    
                    if (saveAfterExpanding)
                    {
                        // The save runs after the expanded broadcast. The final status becomes
                        // SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }   
            }
            else if ( ACTION_SAVE.equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load or expand left in the shared playlist. If that is
                // null, the result is ERROR_SAVING.
                savePlaylist(Radio113801_PlaylistManager.getSharedPlaylist(), filename);
            }
            else if ( ACTION_CANCEL.equals(action) )
            {
                // Processing for any already running tasks is handled in onStartCommand instead
            }
        }
    }        
    
    /**
     * Store current loading status
     * @param status   the new status
     */    
    private void setStatus(PlaylistStatus           status)
    {
        this.status = status;
        // Field and preferences must stay in step. broadcastError reads the field, and the static
        // helpers read the preferences.
        saveStatus(PREFERENCES_STATUS_KEY, status);
    }    
    
    /**
     * Called by the system every time a client explicitly starts the Service by 
     * calling Context.startService(Intent), providing the arguments it supplied
     * (as defined in the Android API)
     * 
     * @param intent    the Intent that was used to start this to Service. This 
     *                  may be null if the service is being restarted after its 
     *                  process has gone away
     * @param flags     additional data about this start request
     * @param startId   unique integer representing this specific request to start
     * @return          the value returned by the superclass
     */
    @Override
    public int onStartCommand(Intent intent, 
                              int           flags,
                              int           startId)
    {
        if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) )
        {
            // This runs on the main thread while the worker may still be inside onHandleIntent, so
            // the running tasks see the flag.
            cancelled = true;
            if (fileTask != null)
            {
                fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expandTask != null)
            {
                expandTask.cancel();
            }
            // Stop now in any case
            Radio113801_PlaylistManager.this.stopSelf();
        }
        // The cancel intent is still queued for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId); 
    }    
}
