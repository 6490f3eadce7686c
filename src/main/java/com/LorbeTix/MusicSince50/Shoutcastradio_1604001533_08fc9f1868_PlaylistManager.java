/*
 * Runs playlist work on a single background worker: it loads a saved playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it back to a file. The
 * intent's action picks the branch in onHandleIntent, and each outcome is reported as an
 * in-process broadcast that carries the filename, the playlist id or the status name. The current
 * status is kept in a field and also committed to shared preferences, so the static query methods
 * can read it from any component. The working playlist lives in a static field shared by all
 * requests: load and expand replace it, and save writes out whatever it holds. A cancel intent is
 * caught in onStartCommand before it is queued, so it can flag work that is already running.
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
 * As an IntentService it handles intents one at a time on one worker thread, while onCreate,
 * onStartCommand and onDestroy run on the main thread.
 */
public class Shoutcastradio_1604001533_08fc9f1868_PlaylistManager extends IntentService
{
    /**
     * Serves both as the shared-preferences file name and, with a trailing dot, as the start of
     * every action and broadcast name; extras use a shorter prefix of their own.
     */
    private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.Shoutcastradio_1604001533_08fc9f1868" + ".PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    /**
     * The status is stored under this key as the enum constant's name.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every send method can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Mirrors the persisted status; sendErrorBroadcast and the not-loaded broadcast send this
     * field's name, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset in this instance, so any later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    public Shoutcastradio_1604001533_08fc9f1868_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Shoutcastradio_1604001533_08fc9f1868_PlaylistManager");
    }
    
    /**
     * Max age 0 turns the age check off, so this load accepts a file of any age; an intent without
     * the extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.ACTION_LOAD, null, ctx, Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.class);
        intent.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the read is cancelled or failed, the file is too old, or it is missing or
     * unreadable. A cancelled read sets no status here, so LOADING remains.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The clock is read before the open, so the age is measured from the start of the
                // request.
                final long currentTimeMillis = System.currentTimeMillis();
                // A FileNotFoundException from open or read ends as NOT_FOUND, and any other
                // IOException ends as ERROR_LOADING; both return null.
                this.playlistFile.open(this, filename);
                final boolean fileCancelled = this.playlistFile.isCancelled();
                final boolean fileFailed = this.playlistFile.hasFailed();
                Playlist playlist = null;
                if (!fileCancelled && !fileFailed) {
                    // Example: with the default max age of 86400000 ms and a file stamped two days
                    // earlier, age is 172800000, which is over the limit, so the status is STALE.
                    // A timestamp in the future gives a negative age, which is also STALE unless
                    // max age is 0 or less.
                    final long age = currentTimeMillis - this.playlistFile.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = this.playlistFile.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // The audio service is told here, before onHandleIntent checks for
                        // cancellation, so it hears of the load even if the request is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileFailed) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Reads the last committed status, or UNKNOWN if none was ever stored; a stored name that is
     * not a PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These read the persisted status, and onDestroy does not clear it, so a status committed as
     * LOADING, SAVING or EXPANDING stays until a later request overwrites it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Every action and broadcast name this service uses begins with this prefix.
     */
    public static String getActionPrefix() {
        return Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING and an error
        // broadcast before any file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
            return;
        }
        // The expand-then-save path arrives here with status EXPANDED, so SAVING is set again.
        // That keeps onDestroy from marking the file cancelled during the write.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            // On success the status becomes SAVED before the saved broadcast goes out; an
            // IOException gives ERROR_SAVING and an error broadcast with the filename.
            this.playlistFile.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field is assigned inside the call, so the field and the stored value always receive
        // the same status.
        this.putStatus(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.KEY_STATUS, this.status = status);
    }
    
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        // Mode 0 is private mode. commit writes synchronously, so the status is stored before the
        // caller goes on to send a broadcast whose receiver may call getStatus.
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.PREFS_NAME, 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.currentPlaylist;
    }
    
    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The current status field is sent, so each caller sets the matching error status first.
        intent.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_STATUS, this.status.name());
        // Load and save errors pass a filename, and expand errors pass a playlist id; a null value
        // is left out of the intent.
        if (filename != null) {
            intent.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running file is marked cancelled unless a save is in progress, which leaves
        // an unfinished write alone; a pending or running builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME);
                // One day in milliseconds applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long longExtra = intent.getLongExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails with ERROR_LOADING before any file is opened.
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(stringExtra, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                // Checked after the read returns, so a cancel that arrives during the read wins
                // over a successful result and the status becomes CANCELLED_LOADING.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(stringExtra, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.currentPlaylist = playlist;
                        intent2.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME, stringExtra);
                        intent2.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }
                // Reached when no playlist came back without a cancel, so the status sent is
                // STALE, NOT_FOUND or ERROR_LOADING.
                final Intent intent3 = new Intent();
                intent3.setAction(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                intent3.addCategory("android.intent.category.DEFAULT");
                intent3.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_STATUS, this.status.name());
                intent3.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME, stringExtra);
                this.broadcastManager.sendBroadcast(intent3);
            }
            else if (Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist; without one it ends with ERROR_EXPANDING and
                // an error broadcast with no id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.currentPlaylist;
                Playlist expanded;
                if (source != null) {
                    final String playlistId = source.id;
                    // Any resource id missing from the intent reads as 0.
                    final int filesResId = intent.getIntExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // Saving happens only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    else {
                        saveAfterExpanding = false;
                    }
                    final Resources resources;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    // A cancel that is already flagged stops the work before any resource is read
                    // or any builder is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, source.id);
                        expanded = null;
                        return;
                    }
                    else if (source != null && (resources = this.getResources()) != null) {
                        // The expanded playlist keeps the source's id and name, and its tracks
                        // come from the four string arrays.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.playlistBuilder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = this.playlistBuilder;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // Checked after build, so a cancel during addTracks or build gives
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (expanded != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist becomes the shared one before the broadcast
                            // and before any save, so the save writes the expanded tracks.
                            Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.currentPlaylist = expanded;
                            intent4.putExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        // The save runs after the expanded broadcast, so a receiver gets
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            }
            else if (Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.currentPlaylist, intent.getStringExtra(Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.EXTRA_FILENAME));
            }
            else {
                Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.ACTION_CANCEL.equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so the flags reach work already
        // running on the worker. super still queues the cancel intent, and onHandleIntent then
        // does nothing with it.
        if (intent != null && Shoutcastradio_1604001533_08fc9f1868_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
