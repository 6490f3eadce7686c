/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist, EXPAND builds a full playlist from the current one plus string-array resources, and
 * SAVE writes the current playlist to a file. The working playlist is held in a static field, so
 * every instance and any caller of setCurrentPlaylist share it. EXPAND and SAVE read it, which
 * means a LOAD or a setCurrentPlaylist call must come first. Each status change is stored in a
 * field and in SharedPreferences, so other components can query progress through readStatus and
 * its helpers. Results go out as local broadcasts that carry the filename, playlist id or status
 * name. CANCEL is handled on the main thread in onStartCommand, so it can reach the job that is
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

public class Radio113804_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, while the extra keys below use a different
     * one.
     */
    private static final String actionPrefix = "com.LorbeTix.MusicSince50.Radio113804.PlaylistManager.";
    /**
     * The SharedPreferences file and key under which the latest PlaylistStatus name is kept.
     */
    private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.Radio113804.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    static final String LOAD = actionPrefix + "action.LOAD";
    static final String CANCEL = actionPrefix + "action.CANCEL";
    static final String EXPAND = actionPrefix + "action.EXPAND";
    static final String SAVE = actionPrefix + "action.SAVE";
    static final String PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    static final String ERROR = actionPrefix + "broadcast.ERROR";
    /**
     * Broadcasts carry the PlaylistStatus name() here, as it stood when they were sent.
     */
    static final String STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
    static final String FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
    /**
     * A long value: 0 or a negative value turns off the staleness check in loadPlaylist.
     */
    static final String MAX_AGE_MILLISECS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The EXPAND intent supplies these four string-array resource ids, and an absent id reads as
     * 0.
     */
    static final String FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread but read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;
    /**
     * The loader or writer of the current job, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager localBroadcast;

    public Radio113804_PlaylistManager() {
        super("Radio113804_PlaylistManager");
    }

    /**
     * maxAge 0 makes loadPlaylist read the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio113804_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key was never written. storeStatus writes only enum names, so
     * valueOf gets back a valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences gprfs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (gprfs != null && gprfs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(gprfs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast helper uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The storage object is left alone while SAVING, so a write in progress is not marked
        // cancelled. A pending or running load is cancelled through its state field.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                // The status is set first, so readers see LOADING for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String playlistName = intent.getStringExtra(FILENAME);
                // When the extra is absent, the limit is one day, 1000 × 60 × 60 × 24 = 86,400,000
                // ms. createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (playlistName != null && !"".equals(playlistName)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistName, maxAge);
                    // Cancellation wins over any result. It is detected through the flag, a
                    // cancelled loader, or a builder cancelled during an earlier EXPAND on this
                    // instance.
                    if (cancelRequested ||
                            ((playlistStorage != null && playlistStorage.isCancelled()) ||
                                    (playlistExpander != null && playlistExpander.isCancelled()))) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(playlistName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            bintent.putExtra(FILENAME, playlistName);
                            bintent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                            localBroadcast.sendBroadcast(bintent);
                        }
                    } else {
                        // There is no playlist and no cancellation. The STATUS extra gives the
                        // reason loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(STATUS, status.name());
                        bintent.putExtra(FILENAME, playlistName);
                        localBroadcast.sendBroadcast(bintent);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is copied once, so a concurrent setCurrentPlaylist cannot change
                // the template partway through.
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    boolean saveAfterExpanding = false;
                    String playlistId = templatePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Callers must send all four ids, because getStringArray throws
                    // Resources.NotFoundException for 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int desciptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename) ||
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) == false) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    if (cancelRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, templatePlaylist.id);
                            return;
                    } else if (templatePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL arriving during
                            // addTracks or build can cancel it.
                            playlistExpander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
                            if (playlistExpander != null) {
                                String[] fileIds = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(desciptionsResId);
                                String[] returnedTrackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder prepared = playlistExpander;
                                expandedPlaylist = prepared.addTracks(fileIds, trackTitles, trackDescriptions,
                                        returnedTrackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled mid-build gives CANCELLED_EXPANDING, even if build
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the template, before currentPlaylist
                        // becomes the expanded playlist.
                        AudioService.onPlaylistExpanded(templatePlaylist);
                        if (expandedPlaylist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            bintent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcast.sendBroadcast(bintent);
                        }
                        // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty filename ends in ERROR_SAVING with an ERROR
                // broadcast.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns a playlist only for FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage == null) return loadedPlaylist;
        try {
            // The time is taken before open, so age is measured from the start of the request
            // rather than after the file access.
            long now = System.currentTimeMillis();
            playlistStorage.open(this, filename);
            // Returns null; a failed read sets ERROR_LOADING, a cancelled one leaves LOADING.
            if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                if (playlistStorage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
            // Example: with maxAge 86,400,000 and a timestamp two days old, age is 172,800,000,
            // which is over the limit, so the result is STALE and the body is never read. A
            // timestamp in the future gives a negative age and is also STALE.
            long age = now - playlistStorage.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                loadedPlaylist = playlistStorage.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Called from both SAVE and EXPAND, so it sets SAVING itself.
     */
    private void savePlaylist(Playlist host, String filename) {
        if (host == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader in the field with a writer for this playlist. onDestroy does not
        // cancel it while the status is SAVING.
        playlistStorage = new Playlist.PlaylistFile(host);
        if (playlistStorage == null) {
            return;
        }
        try {
            playlistStorage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are always updated together. commit is synchronous, so
     * readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bintent = new Intent();
        bintent.setAction(PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(FILENAME, filename);
        localBroadcast.sendBroadcast(bintent);
    }

    /**
     * The STATUS extra uses the current field, so callers call setStatus before this. Filename and
     * id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(STATUS, status.name());
        if (filename != null) {
            bintent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            bintent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(bintent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which also cancels any pending or
                // running loader or builder.
                stopSelf();
            } 
        }
        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void storeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences gprfs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (gprfs != null) {
            SharedPreferences.Editor editor = gprfs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }
}
