/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A LOAD intent opens
 * a playlist file and gives up if the file is older than a maximum age. An EXPAND intent rebuilds
 * the current playlist from four string-array resources. A SAVE intent writes the current playlist
 * to a named file. Every step goes through setStatus(), which updates a volatile field and commits
 * the status name to a named preferences file, so the static query methods can read it from any
 * component. Results go out as local broadcasts, and CANCEL intents are intercepted on the main
 * thread in onStartCommand() so they can reach a loader or builder that is still running.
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

/**
 * A service that loads, expands and saves playlists.
 *
 * The last status is kept in the shared preferences file named by
 * {@link #getPrefix()} so that other components can read it, and the
 * results are reported through local broadcasts.
 */
public class Radio113785_PlaylistManager extends IntentService 
{
    /* Actions handled by this service */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /* Broadcasted play list load, saves and errors */
    private static final String BROADCAST_PLAYLIST_LOADED =
                                            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
                                            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
                                            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    
    /* Intent and broadcast extra fields */
    private static final String EXTRA_PREFIX =
                            "com.LorbeTix.MusicSince50.PlaylistManager.extra.";
    /**
     * The broadcasts reuse the same extra keys as the request intents, so receivers read the
     * filename, playlist id and status name under these names.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
                                               EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE =
                                           EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                                           EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                                           EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                           EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /* Preference key of the persisted status */
    private static final String STATUS_KEY = "STATUS";

    /* Default maximum playlist age: one day */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    
    /**
     * Static, so it outlives each service instance between intents; it holds the last loaded or
     * expanded playlist. EXPAND and SAVE read it, getCurrentPlaylist() exposes it to other
     * classes, and setCurrentPlaylist() can replace it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
     * thread; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled = false;
    /**
     * broadcastError() reads this field to report the status, so each failure path sets the status
     * before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, and kept in a field so that a cancel or onDestroy()
     * can mark the file operation in progress as CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Builds a LOAD request for this service. A max age of 0 turns off the staleness test in
     * loadPlaylist(), because that test needs maxAgeMillisec > 0, so even a file saved a week ago
     * is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio113785_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long) 0); // force loading
        return intent;
    }

    public Radio113785_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Radio113785_PlaylistManager");
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // The broadcast manager is fetched here because every broadcast helper below depends on it
        // and onHandleIntent() only runs after onCreate().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // LOADING is set before any file work, so isLoading() in other components reports
                // true during the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day (86,400,000 ms).
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE,
                        MAX_PLAYLIST_AGE);             
                // A null or empty filename ends the request with ERROR_LOADING. broadcastError()
                // leaves out the filename extra only when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                // Cancellation is checked only after loadPlaylist() returns, so a cancel that
                // arrives mid-read gives CANCELLED_LOADING instead of a loaded or not-loaded
                // broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist() sees the new playlist. The status stays
                        // FRESH, as set by loadPlaylist().
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else { // playlist == null
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason set by loadPlaylist(): STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the read was cancelled.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                // Expanding needs an earlier successful load or a setCurrentPlaylist() call.
                // Otherwise it reports ERROR_EXPANDING with no filename or id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = oldPlaylist.id;
                // A resource id that is missing from the intent defaults to 0.
                final int filesId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs a non-empty filename and the flag set. A null
                // filename with the flag set still passes here, and savePlaylist() then reports
                // ERROR_SAVING.
                final boolean savePlaylist = "".equals(filename) ? false :
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                // Checking the flag before touching resources lets a cancel that was already
                // received skip the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else {
                    final Resources resources = this.getResources();
                    
                    if (resources != null) {
                        // The builder takes the old playlist's id and name. Keeping it in the
                        // field lets onStartCommand() call cancel() on it while the tracks are
                        // being added.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesId);
                            
                            // Build the new playlist from the given track resources
                            newPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel received during the build wins over a finished build, so newPlaylist is
                // dropped and CANCELLED_EXPANDING is reported with the old id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                
                // If builder succeeded, broadcast the new playlist to receivers
                if (newPlaylist != null) {
                    // AudioService is told about the expansion with the old playlist, before
                    // currentPlaylist is replaced just below.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the expanded broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }                    
                }
                else { // Else failed to create the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                
            }
            else if (ACTION_SAVE.equals(action)) 
            {
                // The save writes whatever playlist is current. If none has been loaded,
                // savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
                // handled in onStartCommand()
            }
        }
    }


    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // onStartCommand() runs on the main thread before the intent joins the worker queue. A
        // cancel therefore takes effect at once rather than waiting behind the job it is meant to
        // stop. super.onStartCommand() still queues the cancel intent, and onHandleIntent()
        // ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; 
                if (loader != null) {
                    loader.state =
                        Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, unless a save is in
        // progress; in that case the write is left alone.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) { 
            loader.state =
                    Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Returns the playlist only on success, with status FRESH. Otherwise it returns null with
     * status ERROR_LOADING (open failed or IOException), NOT_FOUND, or STALE. A cancelled open
     * returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        long now = 0;
        long millisecondsSincePlaylistSaved = 0;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before open(), so the age is measured from the start of the
                // request.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: now = 1,000,000,000 and timestamp = 999,000,000 give an age of
                // 1,000,000 ms, which is below the default 86,400,000, so the file is fresh. A
                // timestamp later than now gives a negative age, which is also treated as stale.
                millisecondsSincePlaylistSaved = now - loader.timestamp;
                if (maxAgeMillisec > 0 &&
                        (millisecondsSincePlaylistSaved < 0 ||
                        millisecondsSincePlaylistSaved > maxAgeMillisec)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is only parsed after the age test passes, so a stale file is never
                // read.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent() stores the playlist and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Wraps the playlist in a new PlaylistFile and writes it. Success sets SAVED and sends the
     * saved broadcast. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy() sees this writer, and the SAVING status
            // keeps onDestroy() from cancelling it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
        }
        // Playlist or filename is not valid or failed to save because of
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Use this consolidated method to set the status so that
     * in other threads and different runs of the app you can get the last
     * status. It also updates the status stored in preferences so that it
     * is persisted from run to run.
     * 
     * @param status the current status of loading, expanding or saving the playlist.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that code in this instance sees the new status without reading
        // preferences.
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(getPrefix(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                preferences != null ? preferences.edit() : null;
        if (editor != null) {
            editor.putString(key, status.name());
            // commit() writes synchronously on the worker thread, so the stored status is on disk
            // before the broadcast that usually follows.
            editor.commit();
        }
    }

    /**
     * Sends the status as it stands, so callers call setStatus() first. The filename and playlist
     * id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }


    /**
     * Get the most recently loaded/expanded playlist by this class. 
     * 
     * @return the most recently loaded/expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Returns null until a load or expand succeeds or setCurrentPlaylist() is called.
        return currentPlaylist;
    }

    public static String getPrefix() {
        // This string is used both as the prefix of the action and broadcast names and as the name
        // of the preferences file that holds the status.
        return "com.LorbeTix.MusicSince50.Radio113785.PlaylistManager.";
    }
    
    /**
     * Get the most recent status of the playlist instance
     * 
     * @return the most recent playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /* The status is kept in a named preferences file rather than the
           default one, which makes it visible from different activities
           or services. */
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getPrefix(), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // When nothing is stored, the result is UNKNOWN. Enum.valueOf() throws
            // IllegalArgumentException for a stored name that PlaylistStatus does not define.
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status comes from preferences, so a run that stopped mid-expansion still reads as
     * EXPANDING until the next setStatus().
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading too, so callers treat an expansion like a load in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
