/*
 * Runs playlist requests on one background worker thread: LOAD reads a playlist file into the
 * single static loadedPlaylist slot, EXPAND rebuilds that playlist from four string-array
 * resources and can then save it, and SAVE writes the slot to a file. Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so the static
 * readStatus-based checks work from any Context. Each outcome is announced by a local broadcast
 * carrying the status, filename or playlist id. A CANCEL intent acts at once in onStartCommand by
 * flagging the file and builder the worker is using, and onDestroy cancels whatever is still
 * running.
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
 * Handles loading, expanding and saving of playlists in a background thread
 */

public class Radio113827_PlaylistManager extends IntentService
{
    //region FIELDS

    private static final String ACTION_LOAD = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.action.LOAD";
    /**
     * ACTION_LOAD and these three are getActionPrefix() plus "action.LOAD", "action.EXPAND" and so
     * on; incoming actions are compared against them exactly.
     */
    private static final String ACTION_EXPAND = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in this
     * process see them, each with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions, so senders and receivers must use
     * these exact strings; EXTRA_STATUS holds a PlaylistStatus name() string.
     */
    private static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This preferences file holds the last status under the key "STATUS", written by saveStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager";

    // Playlist currently loaded. NOTE: we currently only allow one playlist.
    private static Playlist loadedPlaylist = null;

    // Playlist file that we are loading FROM/SAVING TO
    private volatile Playlist.PlaylistFile playlistFile = null;

    // Playlist builder used for expansion
    private volatile Playlist.PlaylistBuilder expander;

    // Status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to send local broadcasts about the playlist
    private LocalBroadcastManager broadcastManager;

    /**
     * It is set on the main thread in onStartCommand and read on the worker thread, hence
     * volatile. Nothing in this class resets it, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    //endregion

    //region INTENT CREATION
    /**
     * Creates intent to load a playlist
     * @param context Context from which to create intent
     * @param filename Name of file to load playlist from
     * @return Newly created Intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        // This action equals ACTION_LOAD. A max age of 0 turns off the staleness check in
        // loadPlaylist, so the one-day default in onHandleIntent applies only when this extra is
        // absent.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio113827_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    //endregion

    //region UTILITIES
    /**
     * Loads playlist from a file
     * @param filename Name of file to load playlist from
     * @param maxAgeMilliSecs If the playlist file does not exist or if the date of the playlist
     *                        file is older than this age, then the playlist is not loaded
     * @return Playlist read from file, or NULL if it could not be loaded
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs)
    {
        // The new PlaylistFile goes into the shared playlistFile field so that onStartCommand and
        // onDestroy can cancel it while open runs. A fresh file returns the playlist with FRESH, a
        // stale one STALE, a failed open ERROR_LOADING, FileNotFoundException NOT_FOUND and any
        // other IOException ERROR_LOADING; a cancelled open returns null and leaves the status
        // unchanged.
        long now;
        long playlistFileAge;
        Playlist playlist = null;
        PlaylistStatus failStatus;

        this.playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                now = System.currentTimeMillis();
                playlistFile.open(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // For example, a maxAgeMilliSecs of 86,400,000 and a file one hour old give an
                    // age of 3,600,000, so the file is read. A file 25 hours old (90,000,000) or
                    // with a future timestamp (negative age) is marked STALE and nothing is read,
                    // and a maxAgeMilliSecs of 0 or less skips the test.
                    playlistFileAge = now - playlistFile.timestamp;
                    if ((maxAgeMilliSecs > 0) &&
                            ((playlistFileAge < 0) || (playlistFileAge > maxAgeMilliSecs)) )
                        this.setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = playlistFile.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If open was cancelled, null is returned and the status is left as it was.
                return playlist;
            }
            catch(FileNotFoundException e) { failStatus = PlaylistStatus.NOT_FOUND; }
            catch(IOException e) { e.printStackTrace(); failStatus = PlaylistStatus.ERROR_LOADING; }

            this.setStatus(failStatus);
        }
        return playlist;
    }
    //endregion

    //region STATIC UTILITIES
    /**
     * @param context Context from which to read status
     * @return Current status of PlaylistManager, or UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // This returns the last value setStatus persisted, which outlives the service, or UNKNOWN
        // if none was saved. PlaylistStatus.valueOf throws IllegalArgumentException if the stored
        // string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusString;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS"))
        {
            statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Returns prefix to prepend to action names
     * @return Prefix to prepend to action names
     */
    public static String getActionPrefix()
    {
        return "com.LorbeTix.MusicSince50.Radio113827.PlaylistManager.";
    }

    /**
     * Stores a reference to currently-loaded Playlist (IN MEMORY-- NOT ON DISK)
     * @param currentPlaylist The current, loaded Playlist
     */
    static void setLoadedPlaylist(Playlist currentPlaylist)
    {
        // This is the same static slot that a successful LOAD or EXPAND overwrites and that EXPAND
        // and SAVE read, shared by every instance in the process.
        Radio113827_PlaylistManager.loadedPlaylist = currentPlaylist;
    }
    //endregion

    //region GETTERS

    /**
     * Returns reference to loaded Playlist
     * @return Loaded Playlist, or NULL if there is none loaded
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * @param context Context from which to read status
     * @return TRUE if a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        boolean isBusy = (
                (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)
        );
        return isBusy;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status2 = readStatus(context);
        boolean isBusy = (
                (status2 == PlaylistStatus.SAVING) ||
                (status2 == PlaylistStatus.EXPANDING)
        );
        return isBusy;
    }

    //endregion

    //region CONSTRUCTOR
    /**
     * Constructor
     */
    public Radio113827_PlaylistManager()
    {
        super("Radio113827_PlaylistManager");
    }
    //endregion

    //region EVENT LISTENERS
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Setup broadcast manager so that we can send local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread. Unless the status is SAVING, a running or pending playlistFile
     * is marked CANCELLED, so a file being written is left alone; a running or pending expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        Playlist.PlaylistFile.LoaderState cancelLoad = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()) )
            {
                playlistFile.state = cancelLoad;
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }
    /**
     * IntentService calls this on its worker thread one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap here. The local loadedPlaylist shadows the static field, which is therefore
     * written through the class name.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        Playlist loadedPlaylist;
        String filename, expandedPlaylistFile;
        Playlist expandedPlaylist = null;
        Intent broadcastIntent;
        int filesResId, titlesResId, descriptionsResId, typesResId;
        boolean saveAfterExpanding = false;

        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default, 24*3600*1000 = 86,400,000 ms or one day, applies only when the
                // intent lacks this extra.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
                if ( (filename == null) || "".equals(filename) )
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // This is checked after loadPlaylist returns because onStartCommand may have
                    // set the flag or cancelled the file while the worker was inside open.
                    if (cancelled ||
                            ( (playlistFile != null) && playlistFile.isCancelled() ) ||
                            ( (expander != null) && expander.isCancelled() ) )
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist == null)
                    {
                        // The status set by loadPlaylist travels in EXTRA_STATUS, so receivers can
                        // tell a stale file from a missing or unreadable one.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (loadedPlaylist != null)
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio113827_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND needs a playlist already in the static slot from a LOAD or
                // setLoadedPlaylist. Without one it reports ERROR_EXPANDING with no filename or
                // id.
                this.setStatus(PlaylistStatus.EXPANDING);
                loadedPlaylist = Radio113827_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String defaultId = loadedPlaylist.id;
                    // All four resource ids must be supplied. A missing extra defaults to 0, which
                    // names no resource, so getStringArray would throw
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion is considered only when the filename differs from the
                    // empty string. A null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if ( !"".equals(expandedPlaylistFile) )
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder is stored in the shared expander field before addTracks
                            // runs, so a cancel from onStartCommand or onDestroy can reach it
                            // mid-build.
                            this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled build is reported as CANCELLED_EXPANDING even if build returned
                    // a playlist; otherwise a null result means ERROR_EXPANDING, and both carry
                    // the id captured before expansion.
                    if ((expander != null) && expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, defaultId);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio113827_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING,
                        // and sends its own broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, expandedPlaylistFile);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again once its inputs pass. With no playlist loaded, or
                // with a null or empty filename, it reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(this.getLoadedPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Overriding this lets CANCEL act at once on the main thread instead of queueing behind the
     * request being handled. It sets cancelled, marks playlistFile CANCELLED even during a save
     * (unlike onDestroy), cancels the expander and calls stopSelf. The intent still goes to
     * super.onStartCommand, and onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;
        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    //region PLAYLIST MANIPULATION
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING;
        // broadcastError leaves out the filename when it is null.
        boolean isError = false;

        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            isError = true;
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);

            // The writer replaces the shared playlistFile field, so the cancel paths see the write
            // instead of an earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) { isError = true; e.printStackTrace(); }
        }

        if (isError)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    //endregion

    //region SAVING & READING STATUS
    /**
     * @param newStatus New status to set
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set before it is persisted, and broadcastError reads this field, so callers
        // must call setStatus before broadcastError for the broadcast to carry the new status.
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously on the calling thread, so readStatus sees the
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }
    //endregion

    //region BROADCASTS
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status field always goes in EXTRA_STATUS. The filename and id are added only
     * when non-null, so broadcastError(null, null) after an EXPAND with nothing loaded carries the
     * status alone.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    //endregion
}
