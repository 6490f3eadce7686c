/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The playlist in use sits in a static field that
 * callers read and set through static methods; a successful load or expand replaces it. Each step
 * records a PlaylistStatus both in an instance field and in private SharedPreferences, so the
 * static query helpers work from any ContextWrapper without a reference to the service. A cancel
 * request is caught in onStartCommand on the main thread, before it is passed on to the queue, and
 * sets volatile flags that the worker checks after loading or before and after building.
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

/** An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.

 * Supported actions:

 * "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.EXPAND"
 *     Expand the current playlist by inserting tracks from the given
 *     resource arrays. Broadcasts PLAYLIST_EXPANDED on success, ERROR otherwise.
 *
 * "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.LOAD"
 *     Load the playlist with the given file name into the PlaylistManager.
 *     When background loading is finished, broadcast either
 *     PLAYLIST_LOADED for success or PLAYLIST_NOT_LOADED otherwise.
 *     Broadcasts ERROR if loading was cancelled or no file name was given.
 *
 * "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.SAVE"
 *     Save the current playlist to the given file name.
 *     Broadcasts PLAYLIST_SAVED on success, ERROR otherwise.
 *     
 * "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.CANCEL"
 *     Cancel background loading or expanding of the playlist and stop
 *     the service.
 */
public class Audio397810_PlaylistManager extends IntentService {
    /* Default maximum age of a saved playlist file
     * (1 day, in milliseconds).
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L;

    // Playlist Files and source arrays actions
    private static final String ACTION_LOAD = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.LOAD",
                                ACTION_EXPAND = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.EXPAND",
                                ACTION_SAVE = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.SAVE",
                                ACTION_CANCEL = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.action.CANCEL";


    // Intent extras
    private static final String EXTRA_FILENAME               = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                                EXTRA_MAX_AGE_MILLISECS      = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                EXTRA_STATUS                 = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS",
                                EXTRA_PLAYLIST_ID            = "com."
                                                             + "LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID",
                                EXTRA_FILES_RES_ID           = "com."
                                                             + "LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                                EXTRA_TITLES_RES_ID          = "com"
                                                             + ".LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                                EXTRA_DESCRIPTIONS_RES_ID    = "com.LorbeTix.MusicSince50.PlaylistManager.extra."
                                                             + "DESCRIPTIONS_RES_ID",
                                EXTRA_TRACK_TYPES_RES_ID     = "com.LorbeTix.MusicSince50.PlaylistManager.extra."
                                                             + "TRACK_TYPES_RES_ID",
                                EXTRA_SAVE_AFTER_EXPANDING   = "com."
                                                             + "LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.LorbeTix.MusicSince50.Audio397810.PlaylistManager.broadcast.ERROR";

    /** Current playlist. */
    private static Playlist currentPlaylist;

    /**
     * Name of the private preferences file that holds the persisted status under the key "STATUS";
     * getActionPrefix also builds on it.
     */
    private static final String PREFS_NAME = "com."
            + "LorbeTix.MusicSince50.Audio397810.PlaylistManager";

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // File handling
    private volatile Playlist.PlaylistFile fileHandler;

    // Expander
    private volatile Playlist.PlaylistBuilder expander;

    // A flag to set when task is being canceled.
    private volatile boolean cancelled;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the persisted status rather than the instance field, so the answer reflects the last
     * setStatus call from any service instance. Returns UNKNOWN when the key is absent; a stored
     * string that matches no enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    };

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    };

    /**
     * True only while the last written status is EXPANDING; it stays so until the expand branch
     * writes a later status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    };

    /**
     * Lets callers avoid starting a second load or expand while one is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    };

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    };

    /**
     * Sets a max age of 0, which loadPlaylist treats as no limit because its age check needs a
     * positive value. A file of any age is therefore read, whereas an intent without this extra
     * gets the one-day default.
     */
    static Intent createLoadIntent(final Context applicationContext,
            final String file) {
        Intent result = new Intent(ACTION_LOAD, null, applicationContext,
                Audio397810_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, file);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    };

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio397810_PlaylistManager() {
        super("Audio397810_PlaylistManager");
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so the worker relies on onCreate having run
        // first, which the service lifecycle ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    };

    /**
     * While saving, the file handler is left alone so an in-progress write can finish; a pending
     * or running load or a builder is told to stop.
     */
    @Override
    public void onDestroy() {
        // tell PlaylistFile to stop handling
        if (status != PlaylistStatus.SAVING && fileHandler != null
                && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // tell PlaylistBuilder to stop handling
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    };

    /**
     * Handle action in the provided background thread with the provided
     * parameters.
     * 
     * @param intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so isLoadingOrExpanding
                // turns true as soon as the worker picks up the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // sends 0, which disables the age check.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLIS);
                // Both null and empty names give ERROR_LOADING; broadcastError omits the file name
                // extra for null but sends the empty string as it is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, and any of three sources
                    // counts, including a builder left cancelled by an earlier expand in this same
                    // service instance.
                    if (cancelled
                            || (fileHandler != null && fileHandler.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status name
                        // goes into the broadcast so receivers can tell these apart.
                        if (loaded == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (loaded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so a receiver that calls getCurrentPlaylist sees the new one.
                                currentPlaylist = loaded;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        loaded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot of the current playlist, so a setCurrentPlaylist call
                // during the build does not change what is expanded.
                Playlist original = currentPlaylist;
                Playlist expanded = null;
                String filename = null;
                String id = null;
                boolean saveAfterExpanding = false;
                if (original != null) {
                    id = original.id;
                    // Each resource ID defaults to 0 when its extra is missing, and 0 is not a
                    // valid resource ID, so the caller has to supply all four arrays for
                    // getStringArray to succeed.
                    final int fileIDs = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0), titleIDs = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0), descIDs = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), typeIDs = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with a null file name, !"".equals(null) is true, so saving can be
                    // enabled; savePlaylist then rejects the null name with ERROR_SAVING and an
                    // error broadcast.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This flag is only ever set to true, by a cancel request, so an expand
                    // handled after a cancel in the same instance stops here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original == null) {
                            // This can't be!
                        } else {
                            Resources resources = getResources();
                            if (resources != null) {
                                // build playlist.
                                expander = new Playlist.PlaylistBuilder(original.id,
                                        original.name);
                                if (expander == null) {
                                    // This can't happen.
                                } else {
                                    // The four arrays are passed in this order to addTracks, which
                                    // receives them as parallel lists of file, title, description
                                    // and track type.
                                    final String[] files = resources
                                            .getStringArray(fileIDs);
                                    final String[] titles = resources
                                            .getStringArray(titleIDs);
                                    final String[] descs = resources
                                            .getStringArray(descIDs);
                                    final String[] types = resources
                                            .getStringArray(typeIDs);

                                    // The builder is held in a field while it runs so that
                                    // onStartCommand and onDestroy can cancel it from the main
                                    // thread.
                                    expanded = expander.addTracks(
                                                    files, titles,
                                                    descs, types).build();
                                }
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancelled builder wins over any playlist it may have returned, and the error
                // carries the original playlist ID.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the original playlist, and this happens before the
                        // expanded one becomes current.
                        AudioService.onPlaylistExpanded(original);
                        
                        // make the expanded playlist current.
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers then get a second broadcast, either SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this request is handled; if none is set,
                // savePlaylist records ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    };

    /**
     * Runs on the main thread while the worker may be busy, which is why cancel is handled here
     * rather than waiting in the queue behind the task it should stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            // special handling for cancel
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    };

    /**
     * Read the playlist file with the given filename.
     * 
     * @param filename
     *            file to read.
     * @param maxAgeMillis
     *            maximum age of the file; if positive and exceeded, the status
     *            becomes STALE and nothing is loaded.
     * @return loaded playlist, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist result = null;

        // Kept in a field so that a cancel or onDestroy can mark it cancelled while open or read
        // is in progress.
        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler != null) {
            try {
                // The time is taken before opening, so the age is measured against when the
                // request started.
                final long now = System.currentTimeMillis();
                fileHandler.open(this, filename);
                // Cancellation without failure leaves the status at LOADING; the caller spots it
                // through fileHandler.isCancelled and writes CANCELLED_LOADING.
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    // cancelled or failed
                    if (fileHandler.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the one-day limit of 86,400,000 ms and a timestamp 90,000,000
                    // ms old, the age exceeds the limit, so the status is STALE and null is
                    // returned; a timestamp in the future (negative age) is also STALE.
                    final long ageMillis = now - fileHandler.timestamp;
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService hears about the result before the caller sends any
                        // broadcast.
                        result = fileHandler.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to produce NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    };

    /**
     * Save playlist to file with the given <code>filename</code>.
     * No exception if the operation fails; status is ERROR_SAVING and an
     * error is broadcast.
     * 
     * @param playlist
     *            playlist to save.
     * @param filename
     *            file to write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects the request before any file is touched and reports the file name as given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is written before the handler is replaced, so onDestroy sees it and leaves
            // the write running.
            setStatus(PlaylistStatus.SAVING);
            // This handler replaces any loader left in the field, so a later cancel marks this
            // writer's state instead.
            fileHandler = new Playlist.PlaylistFile(playlist);
            if (fileHandler == null) {
            } else {
                try {
                    fileHandler.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    };

    /**
     * The status name comes from the instance field, so each caller sets the failure status first
     * and the broadcast carries it.
     */
    private void broadcastError(String fileName, String albumID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (albumID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, albumID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries only the file name; receivers read the saved playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field used by broadcasts and the preference read by the static helpers; both
     * must change together for readStatus to match what is broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    /**
     * commit writes synchronously, so readStatus called after setStatus returns sees the new
     * value.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    };

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    };

    /**
     * Replaces the shared playlist directly; a save request queued later writes whichever playlist
     * is current when it is handled.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    };
};
