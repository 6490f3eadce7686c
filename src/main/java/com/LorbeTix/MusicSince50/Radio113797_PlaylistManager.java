/*
 * Loads a saved playlist from a file, expands the current playlist with tracks taken from
 * string-array resources, and saves a playlist to a file, each chosen by the action of an incoming
 * intent and handled on the IntentService worker thread. Results go out as local broadcasts whose
 * actions start with ACTION_PREFIX, and failures carry the status name in EXTRA_STATUS. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * helpers readStatus, isLoading, isSaving and isExpanding can report progress to other components.
 * The static currentPlaylist is shared state: LOAD and EXPAND replace it, while EXPAND and SAVE
 * read it, so one of them or setCurrentPlaylist must run first. A CANCEL intent flags running work
 * as cancelled in onStartCommand, on the main thread, before it reaches the queue.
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

public class Radio113797_PlaylistManager extends IntentService
{
    /**
     * Exposed through getActionPrefix so receivers can build intent filters for the broadcast
     * actions below.
     */
    private static final String ACTION_PREFIX =
            "com.LorbeTix.MusicSince50.Radio113797.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.LorbeTix.MusicSince50.PlaylistManager.extra.";

    /**
     * Name of the preferences file, which holds only the STATUS key.
     */
    private static final String PREFS_NAME =
            "com.LorbeTix.MusicSince50.Radio113797.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The filename of the playlist to load (in a LOAD request) or to save to
     * (in an EXPAND or SAVE request).
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Used only in the LOAD request to specify the maximum age (milliseconds) of a saved
     * playlist file; zero or less accepts a file of any age.
     */
    private static final String EXTRA_PLAYLIST_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource IDs of string arrays read in an EXPAND request; each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; the expanded playlist is then saved
     * under that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preference key under which setStatus stores the enum name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so status must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, which stops once its queue is empty,
     * and so static callers can read or set it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio113797_PlaylistManager()
    {
        super(Radio113797_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 accepts a saved file of any age; the one-day default in onHandleIntent
     * applies only when this extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(Radio113797_PlaylistManager.ACTION_LOAD, null, context, Radio113797_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);

        return i;
    }

    /**
     * Stores the loader in the field so a CANCEL handled in onStartCommand can mark it cancelled
     * mid-load. Returns the playlist only when the file's timestamp passes the age check;
     * otherwise returns null and records STALE, NOT_FOUND or ERROR_LOADING, or no status at all if
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        // Only set for a stale file or a failed load
        PlaylistStatus loadErrorStatus = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before open so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // The file is read only when the loader is neither cancelled nor failed after
                // load(). A failed load is an ERROR_LOADING; a cancelled one sets no status here.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dt = now - loader.timestamp;
                    // Example: now 10,000, timestamp 4,000, max age 5,000 gives dt 6,000, which is
                    // over the limit, so STALE. A timestamp later than now gives negative dt and
                    // is also stale unless max age is 0 or less.
                    if(maxAgeMillis <= 0 || (dt >= 0 && dt <= maxAgeMillis)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends its
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        loadErrorStatus = PlaylistStatus.STALE;
                        result = null;
                    }
                } else if (loader.hasFailed()) {
                    loadErrorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnf) {
                loadErrorStatus = PlaylistStatus.NOT_FOUND;
                result = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                loadErrorStatus = PlaylistStatus.ERROR_LOADING;
                result = null;
            }

            // The error status is written once, after the try, so the order of catches cannot
            // leave a partial status behind.
            if (loadErrorStatus != null)
                setStatus(loadErrorStatus);

        }
        return result;
    }

    /**
     * Retrieve the latest recorded status of the playlist manager. This is a static method which
     * can be called any time. If no status has been recorded, PlaylistStatus.UNKNOWN will be
     * returned.
     *
     * @return The most recently recorded playlist manager status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a string that is not an enum name;
                // only putStatus writes this key, always with name().
                s = PlaylistStatus.valueOf(status);
            }
        }
        return s;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING. The
     * status moves SAVING to SAVED or ERROR_SAVING, and the loader field is reused for the write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!saved) {
            // Must come before broadcastError, which copies the current status into the error
            // intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcasts from this instance, and the preference serves the static queries
     * made from other components.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        putStatus(STATUS, value);
    }

    private void putStatus(String name, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the stored status is on disk before any
                // broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Convenience method for getting the current playlist.
     *
     * @return The most recently loaded- or expanded-playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Determine whether this service is busy expanding a playlist.
     *
     * @param cw Needed to access the shared preferences.
     * @return true if this service is busy expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for determining whether this service is busy loading
     * or expanding a playlist.
     *
     * @param cw Needed to access the shared preferences.
     * @return true if this service is busy loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading as well as saving, since an expand can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether this service is busy saving or expanding a playlist.
     *
     * @param cw Needed to access the shared preferences.
     * @return true if this service is busy saving or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts are delivered only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running so the file write is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        // A pending expander is cancelled before the service goes away.
        if (expander != null && (expander.isPending() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        if (intent != null) {
            final String action = intent.getAction();
            boolean done = false;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, 1000 * 60 * 60 * 24);
                if (filename != null && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist came back; an expander left over from an earlier EXPAND in this
                    // instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);

                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename ends here without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                done = true;

            }
            if (!done && ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Snapshot of the shared playlist; the whole expand works from this reference even
                // if currentPlaylist is replaced meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    boolean saveAfterExpanding = false;
                    String sourcePlaylistId = source.id;
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so saving may be requested, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // all work and returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                // Each ID must name a string array; the four arrays go to
                                // addTracks in files, titles, descriptions, types order.
                                String [] cfiles = resources.getStringArray(files);
                                String [] ctitles = resources.getStringArray(titles);
                                String [] cdescs = resources.getStringArray(descriptions);
                                String [] ctypes = resources.getStringArray(types);
                                // Copied so the expanded playlist keeps the source's folder and
                                // source values.
                                expander.folder = source.folder;
                                expander.source = source.source;
                                result = expander
                                        .addTracks(cfiles, ctitles, cdescs, ctypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel that arrived from onStartCommand while the builder was
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (result != null) {

                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(source);
                            if (result != null) {

                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast for the same reason as in the LOAD
                                // branch.
                                currentPlaylist = result;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

                                broadcastManager.sendBroadcast(broadcast);

                            }
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }

                    }
                } else {
                    // No playlist was loaded or set, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                done = true;

            }
            if (!done && ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Whatever playlist is current is saved; if none, savePlaylist records
                // ERROR_SAVING.
                Playlist result = currentPlaylist;
                savePlaylist(result, filename);

                done = true;
            }

            // Cancelling is handled in onStartCommand
            if (!done && ACTION_CANCEL.equals(action)) {
                done = true;
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, even while onHandleIntent is busy,
     * which is how a CANCEL reaches work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still queued here, which is why onHandleIntent has a branch that
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
