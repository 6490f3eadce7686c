/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on action strings built
 * from getActionPrefix. loadPlaylist and savePlaylist drive a Playlist.PlaylistFile, while an
 * expansion fills a Playlist.PlaylistBuilder from resource string arrays. Every status change goes
 * through updateStatus, which keeps it in a volatile field and in a private SharedPreferences
 * file, so the static getStatus helpers can read it without a service instance. The current
 * playlist is a static field shared by all callers, set by setCurrentPlaylist or by a successful
 * load or expansion; a CANCEL intent is handled on the main thread in onStartCommand.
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

public class Radio113820_PlaylistManager extends IntentService {
    /**
     * Read by EXPAND and SAVE requests and by getCurrentPlaylist; assigned by setCurrentPlaylist,
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    private static Playlist m_playlist;

    private LocalBroadcastManager m_broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus m_playlistStatus = PlaylistStatus.UNKNOWN;
    private volatile boolean m_cancelled;
    private volatile Playlist.PlaylistFile m_playlistFile;
    private volatile Playlist.PlaylistBuilder m_playlistBuilder;

    static Intent createLoadIntent(Context context, String filename) {
        // Intent to load the playlist asynchronously (this will cause a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to be triggered)
        final Intent loadIntent =
            new Intent(getActionPrefix() + "action.LOAD", null, context,
                       Radio113820_PlaylistManager.class);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // read; without this extra, onHandleIntent would fall back to one day.
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the status that updateStatus last committed, or UNKNOWN when none has been stored
     * yet; valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                    context.getSharedPreferences("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager",
                                                 Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status =
                    PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so this helper and isSavingOrExpanding both
     * return true during an expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return m_playlist;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        m_playlist = playlist;
    }

    /**
     * Gives "com.LorbeTix.MusicSince50.Radio113820.PlaylistManager.", to which
     * "action.LOAD", "broadcast.ERROR" and the other suffixes are appended. Receivers must build
     * action strings the same way.
     */
    public static String getActionPrefix() {
        return "com." + "LorbeTix." +
               "MusicSince50." + "Radio113820.PlaylistManager" + ".";
    }

    public Radio113820_PlaylistManager() {
        // The name given here labels the IntentService worker thread.
        super("Radio113820_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any intent is delivered, and every broadcast
        // helper uses this manager.
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request; other actions go to the
        // superclass, which queues them for onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && (action.equals(getActionPrefix() + "action.CANCEL"))) {

                // Stays set for the rest of this service instance; onHandleIntent checks it after
                // a load and before an expansion.
                m_cancelled = true;

                if (m_playlistFile != null) {
                    m_playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (m_playlistBuilder != null) {
                    m_playlistBuilder.cancel();
                }

                // Stops the whole service rather than one start request, which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, m_playlistFile holds the writer created by savePlaylist, so it is left
        // alone; in any other status a pending or running loader is flagged CANCELLED.
        if (m_playlistStatus != PlaylistStatus.SAVING) {
            // Stop loading, but not saving
            if (m_playlistFile != null) {
                if (m_playlistFile.isPending() || m_playlistFile.isRunning()) {
                    m_playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        // Unlike the file, the builder is checked whatever the status is.
        if (m_playlistBuilder != null) {
            if (m_playlistBuilder.isPending() ||
                m_playlistBuilder.isPending()) {
                m_playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to this
     * service, but it will not block the rest of the application.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed before the filename is checked, so getStatus reports it
                // even for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
                // Falls back to 24 * 3600 * 1000 = 86,400,000 ms, one day, when the extra is
                // absent.
                final long maxAgeInMilliSecs =
                        intent.getLongExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            24 * 3600 * 1000);

                // A null or empty filename fails without opening any file; broadcastError leaves
                // out the FILENAME extra only when the filename is null.
                if ((filename == null) || ("".equals(filename))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeInMilliSecs);
                    // If we were cancelled, broadcast an error
                    if (m_cancelled ||
                        ((m_playlistFile != null) && m_playlistFile.isCancelled()) ||
                        ((m_playlistBuilder != null) && m_playlistBuilder.isCancelled())) {
                        // A cancel outranks the result: even a playlist that was read before the
                        // cancel is reported as CANCELLED_LOADING, although loadPlaylist may
                        // already have marked it FRESH and passed it to AudioService.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // The STATUS extra set by loadPlaylist, for example NOT_FOUND or STALE,
                        // tells receivers why nothing was loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expands the shared current playlist; when none is set, the request fails with
                // ERROR_EXPANDING and carries neither a filename nor an id.
                final Playlist playlist = Radio113820_PlaylistManager.m_playlist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The builder is created with this same id, so error broadcasts after the
                    // build still name the right playlist.
                    final String expandedPlaylistId = playlist.id;

                    Playlist updatedPlaylist = null;

                    // Resource ids of the arrays to expand the playlist with
                    final int filesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each id is 0 when its extra is missing; the four arrays are read in this
                    // order and passed together to addTracks.
                    final int titlesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename forces saveAfterExpanding to false, but a null filename
                    // still reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work.
                    if (m_cancelled) {
                        // Don't expand the playlist if we've been cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets the id and name here. The folder and source are
                            // copied below, so the expanded playlist keeps the original's.
                            m_playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
                                                                             playlist.name);
                            // The builder is kept in the field rather than in a local so that
                            // onStartCommand and onDestroy can cancel it while addTracks or build
                            // runs on the worker thread.
                            if (m_playlistBuilder != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                m_playlistBuilder.folder = playlist.folder;
                                m_playlistBuilder.source = playlist.source;

                                // addTracks returns the builder, so this chain yields the new
                                // playlist from the four arrays plus the copied folder and source.
                                updatedPlaylist =
                                    m_playlistBuilder
                                        .addTracks(files, titles, descriptions,
                                                    trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that lands during the build is checked first, so a playlist that
                    // was built anyway is not published.
                    if ((m_playlistBuilder != null) &&
                        m_playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    else if (updatedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    else {
                        // The order is EXPANDED, then the broadcast, which replaces the shared
                        // playlist, then the optional save, which moves the status on to SAVED or
                        // ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Hand the playlist to the AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        // Now that the playlist has been updated, broadcast that
                        // it has been updated
                        broadcastPlaylistExpanded(updatedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(updatedPlaylist, filename);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current when the request is dequeued; a null
                // playlist, or a null or empty filename, ends in ERROR_SAVING.
                final Playlist playlist = m_playlist;
                String filename =
                        intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file opened, was not cancelled and was new enough; every
     * other path returns null after recording NOT_FOUND, STALE or ERROR_LOADING, or records
     * nothing when the open was cancelled. The PlaylistFile goes into the field before open so
     * that a cancel from the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        m_playlistFile = new Playlist.PlaylistFile();
        if (m_playlistFile != null) {
            try {
                // The time is taken before open, so the computed age does not include how long
                // open took.
                final long currentTimeInMilliSecs = System.currentTimeMillis();
                m_playlistFile.open(this, filename);

                // If open failed, ERROR_LOADING is written here; a cancelled open is reported by
                // the caller.
                if (!m_playlistFile.isCancelled() && !m_playlistFile.hasFailed()) {
                    final long ageInMilliSecs =
                            currentTimeInMilliSecs - m_playlistFile.timestamp;
                    // A timestamp later than now gives a negative age and also counts as stale.
                    // For example, with a max age of 86,400,000 ms, a file saved 90,000,000 ms ago
                    // becomes STALE; with a max age of 0 the check is skipped.
                    if ((maxAgeInMilliseconds > 0) &&
                        ((ageInMilliSecs < 0) ||
                         (ageInMilliSecs > maxAgeInMilliseconds))) {
                        // The file is too old: mark it stale
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Read the playlist
                        playlist = m_playlistFile.read(this);
                        // Note the status code
                        updateStatus(PlaylistStatus.FRESH);

                        // Update the playlist in the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (m_playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets its own NOT_FOUND status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * errorSaving starts as true, so any path that does not reach the end of the try block,
     * including rejected arguments, reports ERROR_SAVING with the filename; a successful write
     * broadcasts PLAYLIST_SAVED instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Update the status
            updateStatus(PlaylistStatus.SAVING);

            // Because the status is already SAVING when this field is replaced, onDestroy leaves
            // this writer alone.
            m_playlistFile = new Playlist.PlaylistFile(playlist);
            if (m_playlistFile != null) {
                try {
                    // Write the playlist
                    if (false) throw new IOException();
                    else m_playlistFile.write(this, filename);
                    // Update the status
                    updateStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist was saved
                    broadcastPlaylistSaved(filename);
                    errorSaving = false;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            // Error saving
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError and broadcastPlaylistNotLoaded copy the in-memory value; the persisted copy
     * serves the static getStatus helpers.
     */
    private void updateStatus(PlaylistStatus status) {
        m_playlistStatus = status;
        writeStatusToPreferences("STATUS", status);
    }

    private void writeStatusToPreferences(String key, PlaylistStatus status) {
        final SharedPreferences preferences =
                    getSharedPreferences("com.LorbeTix.MusicSince50.Radio113820.PlaylistManager",
                                         Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after a later broadcast
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The shared playlist is set before sending, so a receiver that calls getCurrentPlaylist sees
     * the loaded one; the playlist must be non-null because its id is read.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Update the current playlist
        Radio113820_PlaylistManager.m_playlist = playlist;

        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        m_broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS carries the last value given to updateStatus; FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS",
                        m_playlistStatus.name());

        if (filename != null) {
            intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        m_broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS",
                        m_playlistStatus.name());
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
        m_broadcastManager.sendBroadcast(intent);
    }

    /**
     * As in broadcastPlaylistLoaded, the shared playlist is replaced before the broadcast goes
     * out.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Update the current playlist
        Radio113820_PlaylistManager.m_playlist = playlist;

        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        m_broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
        m_broadcastManager.sendBroadcast(intent);
    }
}
