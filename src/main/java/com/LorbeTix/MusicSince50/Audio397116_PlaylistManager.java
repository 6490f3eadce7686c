/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent's action in onHandleIntent. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is… helpers without a service instance. Outcomes go out as local broadcasts
 * carrying the file name, playlist id or status. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later expand and save requests read, so they need a prior load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the loader or builder still at work.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio397116_PlaylistManager extends IntentService {

    /**
     * Its value equals ACTION_PREFIX + "action.LOAD", so it shares the prefix of every other
     * action here.
     */
    private static final String ACTION_LOAD = "com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.action.LOAD";
    private static final String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Audio397116.PlaylistManager.";
    /**
     * Public so callers can stop work in progress; it takes effect in onStartCommand, not in the
     * worker queue.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private preferences file that setStatus writes and readStatus reads;
     * PREFS_KEY_STATUS holds the enum constant's name().
     */
    private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.Audio397116.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    public static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is missing,
     * onHandleIntent uses one day (86,400,000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";

    /**
     * Kept on the worker thread by setStatus; broadcastError copies it into error broadcasts and
     * onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written true on the main thread by a cancel intent and read on the worker thread; nothing
     * here sets it back to false, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save: each creates a new one, and a cancel reaches whichever was created
     * last.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Static, so it outlives service instances and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Builder for the running or most recent expand, kept so onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio397116_PlaylistManager() {
        super("Audio397116_PlaylistManager");
    }

    /**
     * Puts 0 in the max-age extra, so loadPlaylist accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio397116_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the data is stale, cancelled, failed, missing or unreadable. A failure
     * without an exception sets ERROR_LOADING; a cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age counts from when the request began.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // Example: a timestamp 3,600,000 ms before now gives age 3,600,000, accepted
                    // under the one-day default. A timestamp in the future gives a negative age,
                    // which is rejected whenever maxAgeMillis is positive.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored value rather than a service field, so any component with a Context can call
     * it. An absent key gives UNKNOWN. A stored string that is no enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * The static field has no synchronisation, and the worker thread also writes it after a load
     * or expand.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The expand request's extras are resource ids of four string arrays that are read as parallel
     * lists of tracks.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * The ERROR and PLAYLIST_EXPANDED actions are built by appending to this prefix at their send
     * sites.
     */
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Honoured only when the expand intent also has a non-empty file name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status field, so callers must call setStatus first; every caller shown
     * does. A null file name or id is left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId){
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX_BROADCAST + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null){
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent, since every branch may broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skips the loader while saving, so a write in progress is not cancelled when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // Cancels by writing the loader's state directly; the loader's own checks then see
                // CANCELLED.
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty name skips loading and goes straight to ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation can come from three places: the service flag, the loader, or
                    // the builder from an earlier expand. Any one of them turns the result into
                    // CANCELLED_LOADING.
                    if(!cancelled && !(playlistLoader != null && playlistLoader.isCancelled())
                            && !(playlistExpander != null && playlistExpander.isCancelled())){
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // if the loader was cancelled without an exception.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Overrides whatever status loadPlaylist set, including FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist already held; with none, control falls through to
                // ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                final boolean saveAfterExpanding;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String fileName;
                if(playlist != null){
                    playlistId = playlist.id;
                    // A missing id extra gives 0, which names no resource, so getStringArray would
                    // throw Resources.NotFoundException.
                    filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before building returns early, so no builder is created
                    // for this request.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    // The four arrays are added as parallel lists in one call,
                                    // then built into a new Playlist.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                } else {
                    fileName = null;
                    saveAfterExpanding = false;
                }
                // Checked before the result, so a builder cancelled during build wins even when it
                // returned a playlist.
                if (playlist != null && (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before receivers are
                        // notified.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, fileName);
            } else if(ACTION_CANCEL.equals(action)){
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, while the worker may be busy, so the
        // cancel reaches the loader or builder at once instead of waiting in the queue.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if(playlistExpander != null){
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super, which queues it; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader, so a cancel or onDestroy during the save acts on this
            // writer.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returns so that the error status and broadcast below run only for invalid input
                // or a failed write.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String filename){
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously on the worker thread, so readStatus sees the new value
        // once setStatus returns.
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field changes before the preferences, so the status broadcasts report matches the
        // one being stored.
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }

}
