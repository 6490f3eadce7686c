/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names begin with action_base.
 * Every status change goes through setStatus, which keeps it in a volatile field for this instance
 * and also commits it to a private SharedPreferences file, so the static getStatus and is-helpers
 * can read it from any Context without a service reference. A load reads a saved file into the
 * static currentPlaylist. An expand builds a new playlist from the current one's id and name plus
 * four string-array resources, replaces currentPlaylist and can then save it, while a save writes
 * currentPlaylist to a file. Cancel intents are acted on in onStartCommand on the main thread, so
 * they reach the running loader or builder instead of waiting in the worker queue.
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

public class Radio113779_PlaylistManager extends IntentService
{
    /**
     * Set to true by a cancel intent and not reset in this class; while true, load and expand
     * requests handled by this instance end as cancelled.
     */
    private volatile boolean                cancelled;
    /**
     * Mirrors the stored status for this instance; broadcastError and the not-loaded broadcast
     * read it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager           broadcastManager;

    /**
     * Holds the latest loader or writer; onStartCommand and onDestroy reach it from the main
     * thread while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistFile      playlistLoader;
    private volatile Playlist.PlaylistBuilder   playlistExpander;
    /**
     * Static, so the playlist outlives the service instance; load and expand replace it, save
     * writes it, and setCurrentPlaylist lets other classes set it directly.
     */
    private static Playlist              currentPlaylist;

    private static final String				action_base = "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager.";
    private static final String				extra_base = "com.LorbeTix.MusicSince50.PlaylistManager.";

    private static final String				ACTION_CANCEL = action_base.concat("action.CANCEL");
    private static final String				ACTION_EXPAND= action_base.concat("action.EXPAND");
    private static final String				ACTION_LOAD = action_base.concat("action.LOAD");
    private static final String				ACTION_SAVE = action_base.concat("action.SAVE");

    private static final String             BROADCAST_ERROR            = action_base.concat("broadcast.ERROR");
    private static final String             BROADCAST_PLAYLIST_LOADED  = action_base.concat("broadcast.PLAYLIST_LOADED");
    private static final String             BROADCAST_PLAYLIST_NOT_LOADED = action_base.concat("broadcast.PLAYLIST_NOT_LOADED");
    private static final String             BROADCAST_PLAYLIST_EXPANDED= action_base.concat("broadcast.PLAYLIST_EXPANDED");
    private static final String             BROADCAST_PLAYLIST_SAVED   = action_base.concat("broadcast.PLAYLIST_SAVED");

    // used when a load intent specifies no max age: one day
    private static final long               DEFAULT_MAX_AGE            = 24 * 60 * 60 * 1000L;

    private static final String             EXTRA_DESCRIPTIONS_RES_ID  = extra_base.concat("extra.DESCRIPTIONS_RES_ID");
    private static final String             EXTRA_FILENAME             = extra_base.concat("extra.FILENAME");
    private static final String             EXTRA_FILES_RES_ID         = extra_base.concat("extra.FILES_RES_ID");
    private static final String             EXTRA_MAX_AGE_MILLISECS    = extra_base.concat("extra.MAX_AGE_MILLISECS");
    private static final String             EXTRA_PLAYLIST_ID          = extra_base.concat("extra.PLAYLIST_ID");
    private static final String             EXTRA_SAVE_AFTER_EXPANDING = extra_base.concat("extra.SAVE_AFTER_EXPANDING");
    private static final String             EXTRA_STATUS               = extra_base.concat("extra.STATUS");
    private static final String             EXTRA_TITLES_RES_ID        = extra_base.concat("extra.TITLES_RES_ID");
    private static final String             EXTRA_TRACK_TYPES_RES_ID   = extra_base.concat("extra.TRACK_TYPES_RES_ID");

    /**
     * This is action_base without its trailing dot, e.g.
     * "com.LorbeTix.MusicSince50.Radio113779.PlaylistManager".
     */
    private static final String             PREFS_FILENAME = action_base.substring(0, action_base.length() - 1);

    private static final String	PREF_STATUS = "STATUS";

    public Radio113779_PlaylistManager()
    {
        super("Radio113779_PlaylistManager");
    } // Radio113779_PlaylistManager()

    /**
     * Only builds the explicit load intent for this service; the caller still has to start it.
     */
    static Intent buildLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio113779_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts the saved file whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    } // buildLoadIntent()

    /**
     * Returns null unless the file opens and is new enough. When the loader reports an error
     * without throwing, status is ERROR_LOADING; when it is cancelled, status stays as the caller
     * left it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs)
    {
        Playlist result = null;
        // A new loader per call replaces the previous one, so a cancel intent arriving during this
        // load reaches the loader now in use.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null)
        {
	        try
	        {
	            // The time is taken before opening, so the age is measured from when the load
	            // began.
	            long now = System.currentTimeMillis();
	            playlistLoader.open(this, filename);

	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
	            {
	                // With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms ago
	                // fails the check below and becomes STALE with a null result; a timestamp
	                // later than now gives a negative difference and is STALE as well.
	                long maxAgeDiff = now - playlistLoader.timestamp;

	                if (maxAgeMSecs <= 0 || (maxAgeDiff >= 0 && maxAgeDiff <= maxAgeMSecs))
	                {
	                    result = playlistLoader.read(this);
	                    // Status is already FRESH by the time AudioService.onPlaylistLoaded runs.
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(result);
	                }
	                else
	                    // saved playlist too old.
	                	setStatus(PlaylistStatus.STALE);
	            }
	            else if (playlistLoader.hasFailed())
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
            }
        	catch (FileNotFoundException ex)
	        {
	            // A missing file gets its own NOT_FOUND status; this catch must come before the
	            // IOException one because FileNotFoundException is a subclass of it.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException ex)
	        {
	            ex.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return result;
    } // loadPlaylist()

    /**
     * Reads the status committed by setStatus, so it works from any ContextWrapper even when no
     * instance of this service exists; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = ctx.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

        if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    } // getStatus()

    /**
     * Every action and broadcast name built here starts with this prefix, so receivers can use it
     * to build or match them.
     */
    public static String getActionPrefix() { return action_base; }

    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

    private void savePlaylist(Playlist thePlaylist, String filename)
    {
        // Stays true when the playlist is null, the filename is null or empty, or write throws;
        // each case ends with ERROR_SAVING and an error broadcast naming the filename.
        boolean failed = true;

        if (thePlaylist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(thePlaylist);

            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.write(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                failed = false;
            }
            catch (IOException ex)
            {
            	ex.printStackTrace();
            }
        }

        if (failed)
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    } // savePlaylist()

    /**
     * Every status change goes through here so that the field used by broadcasts and the value
     * read by getStatus stay equal.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    } // setStatus()

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistSaved()

    /**
     * commit() writes synchronously on the calling thread, so the status is stored before any
     * broadcast that follows it.
     */
    private void storeStatus(String name, PlaylistStatus value)
    {
        SharedPreferences playlistPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (playlistPrefs != null)
        {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null)
            {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    } // storeStatus()

    /**
     * The status extra comes from the status field, so callers set the failing status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    } // broadcastError()

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the stored status, not the field, so they show the last state written by
     * any instance.
     */
    static boolean isExpanding(ContextWrapper ctx) { return getStatus(ctx) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } // isLoadingOrExpanding()

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } // isSavingOrExpanding()

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every outcome is sent through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate()

    @Override
    public void onDestroy()
    {
        // a running load is cancelled, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        // The builder is cancelled through its own cancel method whatever the status, unlike the
        // loader above.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();

    } // onDestroy()

    /**
     * IntentService calls this on its worker thread for one queued intent at a time; each action
     * stores an in-progress status first so the static helpers report the work under way.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist result;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets DEFAULT_MAX_AGE, 86,400,000 ms.
                long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                	result = loadPlaylist(filename, maxAgeMSecs);

	                // if loading or a running expansion was cancelled, report it
	                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	                    (playlistExpander != null && playlistExpander.isCancelled()))
	                {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else if (result != null)
	                {
	                    if (result != null)
	                    {
	                        Intent outIntent = new Intent();
	                    	outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is replaced before the broadcast so a receiver
	                        // calling getCurrentPlaylist gets the new playlist.
	                        currentPlaylist = result;
	                        outIntent.putExtra(EXTRA_FILENAME, filename);
	                        outIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                        broadcastManager.sendBroadcast(outIntent);
	                    }
	                }
                	else
                	{
	                    // The status extra carries what loadPlaylist left, such as STALE,
	                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
	                    // loaded.
	                    Intent outIntent = new Intent();
	                	outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    outIntent.putExtra(EXTRA_STATUS, status.name());
	                    outIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(outIntent);
                	}
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from the playlist held at this moment; with none loaded the request ends
                // as ERROR_EXPANDING with no playlist id.
                Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist finalPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = "";

                if (originalPlaylist != null)
                {
                    playlistId = originalPlaylist.id;

                    // The four resource ids name string arrays that are read below and passed to
                    // addTracks as files, titles, descriptions and track types.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is considered only for a non-empty filename; savePlaylist then writes
                    // the expanded playlist there.
                    if (!"".equals(filename))
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the request before any resource is read
                    // and reports CANCELLED_EXPANDING with the original id.
                    if (cancelled)
                    {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, originalPlaylist.id);
	                    return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        if (resources != null)
                        {
                            // A new builder replaces the field so a cancel intent arriving during
                            // addTracks reaches it through onStartCommand.
                            playlistExpander =
	                            new Playlist.PlaylistBuilder(originalPlaylist.id,
	                                                         originalPlaylist.name);
	                        if (playlistExpander != null)
	                        {
		                    	files = resources.getStringArray(filesResId);
		                    	titles = resources.getStringArray(titlesResId);
		                    	descriptions = resources.getStringArray(descriptionsResId);
		                    	trackTypes = resources.getStringArray(trackTypesResId);
	
	                            // The builder takes only id and name.
	                            finalPlaylist = playlistExpander.addTracks(files,
	                                                                       titles,
	                                                                       descriptions,
	                                                                       trackTypes)
	                                                           .build();
	                        }
                        }
                    }

                    // The builder's cancel flag is checked after build, so a cancel during
                    // expansion discards finalPlaylist and currentPlaylist keeps the old playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
                    }
                    else if (finalPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (finalPlaylist != null)
                        {
	                        Intent outIntent = new Intent();
	                    	outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist becomes the expanded playlist only here, on success,
	                        // and before the broadcast.
	                        currentPlaylist = finalPlaylist;
	                        outIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }

                        // The save runs after the expanded broadcast, so a listener gets
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding)
                            savePlaylist(finalPlaylist, filename);
                    }
                    else
                    {
                	    // Reached when no expanded playlist was built, for example when
                	    // getResources returned null.
                	    setStatus(PlaylistStatus.ERROR_EXPANDING);
        	            broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; when it is null savePlaylist stores
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        } //  if (intent != null)
    } // onHandleIntent()

    /**
     * Runs on the main thread as each intent arrives, before the superclass queues it, so a cancel
     * acts on the request already running rather than after it; the cancel intent itself is still
     * queued and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The loader is cancelled by writing its state directly and the builder through
                // cancel(); stopSelf then asks the system to stop the service, which leads to
                // onDestroy.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand())
} // class Radio113779_PlaylistManager
