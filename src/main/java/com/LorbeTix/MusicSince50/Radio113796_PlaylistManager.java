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

/** Loads, expands and saves playlist files in the background and reports the
 * results through local broadcasts.

<pre>
Intent format is:
    action: getActionPrefix() + intent-name, where intent-name is one of:
                . action.LOAD -- Load a playlist file.
                . action.EXPAND -- Expand the loaded playlist with the tracks listed
                                   in string array resources.
                . action.SAVE -- Save the loaded playlist.
                . action.CANCEL -- Cancel a running load or expansion and stop the service.
    extras:
            FILENAME -- Filename of the playlist (required for LOAD and SAVE)
            MAX_AGE_MILLISECS -- LOAD only: the maximum age of the playlist file
                                 to load (now - playlist's timestamp). Default is
                                 1 day. A value of 0 or less accepts any age.
            FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID --
                                 EXPAND only: string array resources of the tracks
            SAVE_AFTER_EXPANDING -- EXPAND only: save the expanded playlist as FILENAME

Expected broadcasts:
    com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_LOADED -- Playlist file has been loaded

                                 extras:
                                         FILENAME -- Specified filename parameter
                                         PLAYLIST_ID -- Playlist ID of loaded playlist
    com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED -- Playlist's file could not be loaded for some
                                      reason. Perform recovery actions.

                                 extras:
                                         FILENAME -- Specified filename parameter
                                         STATUS -- Current playlist status
    com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_EXPANDED
                             -- The loaded playlist has been expanded

                          extras:
                                  PLAYLIST_ID -- Playlist ID of the expanded playlist
    com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_SAVED -- Playlist was explicitly re-saved

                                 extras:
                                         FILENAME -- Playlist file's name

    com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.ERROR -- An action failed or was cancelled

                                 extras:
                                         FILENAME -- Specified filename parameter (if any)
                                         PLAYLIST_ID -- The playlist ID, if any
                                         STATUS -- Current playlist status
</pre> */
public class Radio113796_PlaylistManager
    extends IntentService {
    // Name of the shared preferences file used to hold this service's status
    private static final String STATUS_SETTINGS_NAME = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager";
    // Key of the stored status within the shared preferences
    private static final String STATUS_KEY = "STATUS";
    /**
     * Every action and broadcast string below starts with this prefix. The extra keys use a
     * different prefix without "Radio113796", so they cannot be built from it.
     */
    private static final String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.";

    private static final String ACTION_AUDIO_LOAD = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.action.LOAD";
    private static final String ACTION_AUDIO_EXPAND = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.action.EXPAND";
    private static final String ACTION_AUDIO_SAVE = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.action.SAVE";
    private static final String ACTION_AUDIO_CANCEL = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.LorbeTix.MusicSince50.Radio113796.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_AUDIO_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_FILES_STR_ARRAY_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_STR_ARRAY_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_STR_ARRAY_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_STR_ARRAY_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the LOAD max age used when the intent carries
     * no MAX_AGE_MILLISECS extra.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side must see the other's cancel state.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    /**
     * Never reset to false, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this instance, which is destroyed once its intent queue is
     * empty.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    /** Initializes the object */
    public Radio113796_PlaylistManager() {
        super("Radio113796_PlaylistManager");
        // In memory only. The status stored in shared preferences is left unchanged until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /** Creates an intent that loads the specified playlist file regardless of its age */
    static Intent newLoadIntent(Context inContext, String inFilename) {
        Intent LoadIntent = new Intent(ACTION_AUDIO_LOAD, null, inContext, Radio113796_PlaylistManager.class);
        LoadIntent.putExtra(EXTRA_AUDIO_FILENAME, inFilename);
        // Set explicitly so the one-day default in onHandleIntent does not apply; 0 accepts a file
        // of any age.
        LoadIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);
        return LoadIntent;
    }

    /** Fully load the specified Playlist from the file
     *
     * @param inFilename  Filename of the Playlist to load
     * @param inMaxAgeMilliSecs  Maximum age of the playlist file; 0 or less accepts any age
     * @return  Created Playlist object if fully loaded.  null otherwise */
    private Playlist loadPlaylist(String inFilename, long inMaxAgeMilliSecs) {
        Playlist Result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started rather
                // than after a slow read.
                long rightNow = System.currentTimeMillis();
                loader.open(this, inFilename);
                // On cancel no status is set here: result stays null and the status stays whatever
                // the caller set (LOADING). A failure sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long fileAge = rightNow - loader.timestamp;
                    // Example: a timestamp one hour ago gives fileAge 3,600,000, which is within
                    // 86,400,000, so the file is FRESH. A timestamp in the future gives a negative
                    // age and counts as STALE unless the max age is 0 or less.
                    if (inMaxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= inMaxAgeMilliSecs)) {
                        // AudioService is told about the playlist before the caller stores it in
                        // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        Result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        //noinspection ConstantConditions
                        AudioService.onPlaylistLoaded(Result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return Result;
    }

    /** Reads the last status stored by this service */
    static PlaylistStatus readStatus(ContextWrapper inContext) {
        PlaylistStatus Result = PlaylistStatus.UNKNOWN;
        SharedPreferences Settings = inContext.getSharedPreferences(STATUS_SETTINGS_NAME, MODE_PRIVATE);
        // A missing key reads as UNKNOWN.
        if ((Settings != null) && Settings.contains(STATUS_KEY)) {
            // Values are stored with name(), so renaming an enum constant makes valueOf throw
            // IllegalArgumentException on previously stored statuses.
            Result = PlaylistStatus.valueOf(Settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return Result;
    }

    /** Returns the prefix to be used with the various actions performed by this service
     *
     * @return  Action prefix */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on, without changing the status or sending a
     * broadcast.
     */
    static void setLoadedPlaylist(Playlist inNewPlaylist) {
        loadedPlaylist = inNewPlaylist;
    }

    /** Saves the specified Playlist
     *
     * @param inPlaylist  Playlist to save. null reports an error
     * @param inFilename  Filename used to save the playlist as */
    private void savePlaylist(Playlist inPlaylist, String inFilename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast. A
        // null filename is left out of the broadcast.
        if ((inPlaylist == null) || (inFilename == null) || "".equals(inFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(inFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistFile(inPlaylist);
            if (loader != null) {
                try {
                    loader.write(this, inFilename);
                    setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED is sent only after save returns without an exception.
                    broadcastSaved(inFilename);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(inFilename, null);
                }
            }
        }
    }

    /**
     * Written both in memory and to preferences, so readStatus callers in other components see the
     * current status.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        writeStatus(STATUS_KEY, inStatus);
    }

    private void broadcastSaved(String inFilename) {
        Intent Broadcast = new Intent();
        Broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcast.putExtra(EXTRA_AUDIO_FILENAME, inFilename);
        broadcaster.sendBroadcast(Broadcast);
    }

    private void writeStatus(String inKey, PlaylistStatus inStatus) {
        SharedPreferences Settings = getSharedPreferences(STATUS_SETTINGS_NAME, MODE_PRIVATE);
        if (Settings != null) {
            SharedPreferences.Editor Info = Settings.edit();
            if (Info != null) {
                Info.putString(inKey, inStatus.name());
                // commit() writes synchronously, so a readStatus call made right after this one
                // sees the new value.
                Info.commit();
            }
        }
    }

    private void broadcastError(String inFilename, String inPlaylistId) {
        Intent Broadcast = new Intent();
        Broadcast.setAction(BROADCAST_ERROR);
        Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must set it before calling this.
        Broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (inFilename != null) {
            Broadcast.putExtra(EXTRA_AUDIO_FILENAME, inFilename);
        }
        if (inPlaylistId != null) {
            Broadcast.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }
        broadcaster.sendBroadcast(Broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Determines if the playlist is currently being expanded */
    static boolean isExpanding(ContextWrapper inContext) {
        return (readStatus(inContext) == PlaylistStatus.EXPANDING);
    }

    /** Determines if the playlist is currently being loaded or expanded */
    static boolean isLoadingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus ReadStatus = readStatus(inContext);

        return ((ReadStatus == PlaylistStatus.LOADING) || (ReadStatus == PlaylistStatus.EXPANDING));
    }

    /** Determines if the playlist is currently being saved or expanded */
    static boolean isSavingOrExpanding(ContextWrapper inContext) {
        PlaylistStatus ReadStatus = readStatus(inContext);

        return ((ReadStatus == PlaylistStatus.SAVING) || (ReadStatus == PlaylistStatus.EXPANDING));
    }

    /** Called when this service is first created */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** Configures the service for shutting down
     *
     * <p>This override cancels a running load (unless saving) and a running expansion</p> */
    @Override
    public void onDestroy() {
        // A running save is left to finish. Only a pending or running load is cancelled on
        // shutdown.
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /** Handles each intent's action, LOAD, EXPAND or SAVE, as it is received */
    @Override
    protected void onHandleIntent(Intent intent) {
        String PlaylistFilename;
        Playlist newPlaylist;
        String playlistIdBeingExpanded;

        if (intent != null) {
            final String Action = intent.getAction();
            if (ACTION_AUDIO_LOAD.equals(Action)) {
                setStatus(PlaylistStatus.LOADING);
                PlaylistFilename = intent.getStringExtra(EXTRA_AUDIO_FILENAME);
                // When the extra is absent the default is one day.
                long PlaylistMaxAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, MILLIS_PER_DAY);
                if ((PlaylistFilename == null) || "".equals(PlaylistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(PlaylistFilename, null);
                } else {
                    newPlaylist = loadPlaylist(PlaylistFilename, PlaylistMaxAgeMilliSecs);
                    // The check runs after loadPlaylist returns, so a CANCEL that arrived mid-load
                    // is reported here. An already cancelled expander in this instance also yields
                    // CANCELLED_LOADING.
                    if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(PlaylistFilename, null);
                    } else if (newPlaylist != null) {
                        // Broadcast that the playlist file has been loaded
                        //noinspection ConstantConditions
                        if (newPlaylist != null) {
                            Intent Broadcast = new Intent();
                            Broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // get the new playlist.
                            loadedPlaylist = newPlaylist;
                            Broadcast.putExtra(EXTRA_AUDIO_FILENAME, PlaylistFilename);
                            Broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(Broadcast);
                        }
                    } else {
                        Intent Broadcast = new Intent();
                        Broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING when the loader failed without an exception.
                        Broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        Broadcast.putExtra(EXTRA_AUDIO_FILENAME, PlaylistFilename);
                        broadcaster.sendBroadcast(Broadcast);
                    }
                }
            } else if (ACTION_AUDIO_EXPAND.equals(Action)) {
                setStatus(PlaylistStatus.EXPANDING);
                newPlaylist = null;
                // A local reference, so a concurrent setLoadedPlaylist cannot swap the playlist
                // mid-expansion.
                Playlist playlistRef = loadedPlaylist;
                playlistIdBeingExpanded = null;
                if (playlistRef != null) {
                    playlistIdBeingExpanded = playlistRef.id;
                    // Defaults to 0, which is not a valid resource ID, so all four array extras
                    // must be supplied.
                    int FilesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_STR_ARRAY_RES_ID, 0);
                    int TitlesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_STR_ARRAY_RES_ID, 0);
                    int DescriptionsResourceId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_STR_ARRAY_RES_ID, 0);
                    int TrackTypesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_STR_ARRAY_RES_ID, 0);
                    PlaylistFilename = intent.getStringExtra(EXTRA_AUDIO_FILENAME);
                    // A null filename passes this check. savePlaylist then reports ERROR_SAVING.
                    boolean SaveAfterExpand = ((!"".equals(PlaylistFilename))
                                               && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistRef.id);
                        return;
                    } else if (playlistRef != null) {
                        Resources StationResources = getResources();
                        if (StationResources != null) {
                            // The expanded playlist keeps the loaded playlist's id, name, source,
                            // category, folder and options.
                            expander = new Playlist.PlaylistBuilder(playlistRef.id, playlistRef.name);
                            if (expander != null) {
                                expander.source = playlistRef.source;
                                expander.folder = playlistRef.folder;
                                newPlaylist = expander.addTracks(
                                    StationResources.getStringArray(FilesResourceId),
                                    StationResources.getStringArray(TitlesResourceId),
                                    StationResources.getStringArray(DescriptionsResourceId),
                                    StationResources.getStringArray(TrackTypesResourceId)).build();
                            }
                        }
                    }
                    // The expansion may have been cancelled while it was running
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdBeingExpanded);
                    } else if (newPlaylist != null) {
                        // Expansion worked. Tell the AudioService about it and replace
                        // the loaded playlist with the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistRef);
                        //noinspection ConstantConditions
                        if (newPlaylist != null) {
                            Intent Broadcast = new Intent();
                            Broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            Broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers see the expanded playlist.
                            loadedPlaylist = newPlaylist;
                            Broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(Broadcast);
                        }
                        if (SaveAfterExpand) {
                            // Runs after the EXPANDED broadcast, so the final status becomes SAVED
                            // or ERROR_SAVING instead of EXPANDED.
                            savePlaylist(newPlaylist, PlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdBeingExpanded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no loaded playlist the error carries neither a filename nor a playlist
                    // ID.
                    broadcastError(null, null);
                }
            } else if (ACTION_AUDIO_SAVE.equals(Action)) {
                setStatus(PlaylistStatus.SAVING);
                PlaylistFilename = intent.getStringExtra(EXTRA_AUDIO_FILENAME);
                // Saves whatever playlist is loaded at this moment; a null one yields
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, PlaylistFilename);
            } else if (ACTION_AUDIO_CANCEL.equals(Action)) {
                // Cancelling is handled in onStartCommand()
                ;
            }
        }
    }


    /** Handles the cancel intent as soon as it is received, before it is queued, so that
     * a running load or expansion can be stopped quickly */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queueing, so a cancel takes effect while the worker is
        // busy. stopSelf() without an ID stops the service even with intents still queued.
        if ((intent != null) && ACTION_AUDIO_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
