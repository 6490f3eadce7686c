/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so the static readStatus and is... helpers can
 * query progress from any context without binding to the service. The playlist that is loaded or
 * expanded is kept in the static currentPlaylist, and later expand or save requests work on it, so
 * a load or setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand
 * before they reach the queue, and they flag the loader or builder in use, whose state the worker
 * checks afterwards.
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

public class Radio113809_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so action and broadcast names can be appended directly, and
     * STATUS_PREFS_NAME is derived from it.
     */
    private static final String PACKAGE_PREFIX =
            getPackagePrefix();
    // prefix of the intent extra names
    private static final String EXTRA_PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.";

    // playlist manager commands
    public static final String ACTION_LOAD                 = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND               = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE                 = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL               = PACKAGE_PREFIX + "action.CANCEL";

    // playlist manager intent extras
    public static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // extras for the ACTION_EXPAND intent
    public static final String EXTRA_FILES_RES_ID   = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean; when true and the filename extra is not empty, the expanded playlist is written to
     * that file after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";



    // Playlist manager broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED   = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED        = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED    = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR             = PACKAGE_PREFIX + "broadcast.ERROR";


    /**
     * Removing the trailing dot gives "com.LorbeTix.MusicSince50.Radio113809.PlaylistManager" as
     * the shared preferences file name.
     */
    private static final String STATUS_PREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String STATUS_PREFS_KEY = "STATUS";


    /**
     * Broadcast manager for sending local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives one service instance (an IntentService stops itself once its queue is
     * empty) and can be read through getCurrentPlaylist; it is replaced after each successful load
     * or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, where they read these
     * fields and flag cancellation while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * send it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Contains true once a cancel request has been received.
     */
    private volatile boolean cancelled;


    public Radio113809_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio113809_PlaylistManager");
    }


    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so the file is parsed
     * whatever its timestamp.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Radio113809_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);    // force load
        return intent;
    }


    /**
     * Returns the parsed playlist only when the file opened, was not cancelled and is fresh, after
     * setting FRESH and notifying AudioService. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or, for a cancelled open, with the status the caller set left in
     * place.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliSecs) {

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        
        // Status recorded if an exception ends the load; the stale check and the
        // FileNotFoundException handler overwrite it.
        PlaylistStatus statusIfError = PlaylistStatus.ERROR_LOADING;
        try {
                        
            long now = System.currentTimeMillis();
            
            long startMilliSecs = 0;

            // attempt to load the playlist file
            Playlist playlist = null;
            playlistFile.open(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it (LOADING);
            // a failed one sets ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                boolean isStale = false;
                startMilliSecs = playlistFile.timestamp;
                long durationMilliSecs = now - startMilliSecs;
                // A max age of 0 or less disables the check. Example: with a max age of 86400000
                // and a file stamped 90000000 ms ago, the duration exceeds the limit, so the
                // status is STALE; a timestamp in the future gives a negative duration and also
                // counts as stale.
                if (playlistMaxAgeMilliSecs > 0 && (durationMilliSecs < 0 || durationMilliSecs > playlistMaxAgeMilliSecs)) {
                    isStale = true;
                    statusIfError = PlaylistStatus.STALE;
                }

                if (isStale) {
                    setStatus(statusIfError);
                    return null;
                } else {

                    // parse the playlist
                    playlist = playlistFile.read(this);

                    // set the status only if we actually loaded a playlist
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        } catch (FileNotFoundException ex) {
            // FileNotFoundException extends IOException, so this handler must stay before the
            // IOException one to report NOT_FOUND rather than ERROR_LOADING.
            statusIfError = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Reached only through an exception, and it records NOT_FOUND or ERROR_LOADING.
        setStatus(statusIfError);
        return null;
    }


    /**
     * Gets the last snapshot of the playlist manager status.
     * @return the last snapshot of the playlist manager status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key or a null preferences object leaves the result at UNKNOWN.
            if (prefs.contains(STATUS_PREFS_KEY)) {
                String s = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                status =  PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }


    /**
     * Gets the prefix used for the action, broadcast and status preference names.
     * @return the prefix used for the action, broadcast and status preference names.
     */
    public static String getPackagePrefix() {
        // PACKAGE_PREFIX is initialised from this during class initialisation, so it must not
        // depend on static fields declared later; STATUS_PREFS_NAME relies on the trailing dot.
        return "com.LorbeTix.MusicSince50.Radio113809.PlaylistManager.";
    }


    /**
     * Lets callers set the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio113809_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise it marks SAVING, which also keeps onDestroy from cancelling the file, then writes
     * through a new PlaylistFile. Success reports SAVED and BROADCAST_PLAYLIST_SAVED; an
     * IOException reports ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The status is also persisted, and commit() blocks until the write finishes, so a readStatus
     * called afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREFS_KEY, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        // broadcast that the playlist has been saved
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }


    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status so receivers can tell cancellation, not-found and other errors
     * apart; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // broadcast the error together with the current status
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status, not the field, so they reflect the latest setStatus
     * even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }



    @Override
    public void onCreate() {
        // onCreate runs before any intent is delivered, so broadcastManager is ready for every
        // broadcast sent from the worker thread.
        super.onCreate();
        
        // get a local broadcast manager in order to send local broadcast intents
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // A save in progress is left to finish, and only a pending or running load is flagged as
        // cancelled; the builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Called on the worker thread for one queued intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before any work starts so that isLoadingOrExpanding reports it
            // while the load runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms = 24 × 60 × 60 × 1000, one day, which applies when the extra is absent.
            long playlistMaxAgeMilliSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L    // one day
            );
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, playlistMaxAgeMilliSecs);
                // Cancellation, seen either through the flag or through the loader or builder
                // state, skips both result broadcasts and falls through to CANCELLED_LOADING plus
                // BROADCAST_ERROR.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {

                            Intent i;

                            // broadcast that the playlist has been loaded
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes the playlist that later expand and save requests use.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {

                        // broadcast that playlist loading failed
                        Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status loadPlaylist recorded, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }

                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
            } else {
                // A missing or empty filename fails without attempting a load and still sends the
                // error broadcast below.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            broadcastError(filename, null);

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Android resource ids are never 0, so 0 marks a missing extra; getStringArray throws
            // Resources.NotFoundException for it, so all four ids must be supplied.
            final int RES_ID_NOT_DEFINED = 0;

            // With no current playlist, the request fails with ERROR_EXPANDING and an error
            // broadcast that carries no id.
            Playlist playlistToExpand = currentPlaylist;
            Playlist playlist = null;
            if (playlistToExpand != null) {

                String playlistId = playlistToExpand.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, RES_ID_NOT_DEFINED);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, RES_ID_NOT_DEFINED);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, RES_ID_NOT_DEFINED);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, RES_ID_NOT_DEFINED);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename passes this test, and savePlaylist then reports ERROR_SAVING;
                // an empty filename disables saving.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                // A cancel that arrived before expansion starts ends the request here, without
                // building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {

                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the current playlist's id and name but takes its
                        // tracks from the four resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        if (playlistExpander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] contentTypes = res.getStringArray(trackTypesResId);


                            playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, contentTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives while the builder runs takes precedence over any playlist
                // it produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (playlist != null) {

                        Intent i;

                        // broadcast that playlist expansion has completed
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a following
                        // ACTION_SAVE writes it.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs on the same worker thread after the expanded broadcast, so
                    // receivers learn of the expansion before the save result.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again and handles a null currentPlaylist or filename
            // itself.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // cancelling is handled in onStartCommand
        }
    }


    /**
     * Runs on the main thread for each intent before it joins the worker queue, which lets a
     * cancel take effect while an earlier request is still being handled. It sets the flag, marks
     * the loader and builder as cancelled, and asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
