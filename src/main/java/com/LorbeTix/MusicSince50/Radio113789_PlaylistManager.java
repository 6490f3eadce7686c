/*
 * Runs playlist jobs one queued intent at a time: it loads a playlist from a file, expands the
 * current playlist from four string-array resources, and saves it back, reporting each outcome as
 * a local broadcast. The current playlist lives in a static field that load and expand replace and
 * save writes out, so it outlives any one service instance. Every status change is kept in a
 * volatile field and also committed to shared preferences, which lets the static isLoading,
 * isExpanding and isSaving helpers answer from any ContextWrapper. A cancel intent is acted on in
 * onStartCommand on the main thread, flagging the in-flight loader or expander that the worker
 * thread checks.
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

public class Radio113789_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ constant below starts with this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.";
    private static final String ACTION_LOAD = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a namespace without the Radio113789 segment, unlike the action strings, so
     * receivers must use these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours; used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Status is persisted here so readStatus works without a running service instance.
     */
    private static final String PREFS_FILE = "com.LorbeTix.MusicSince50.Radio113789.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so a loaded or expanded playlist survives the service stopping between intents.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio113789_PlaylistManager() {
        super("Radio113789_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Radio113789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }


    /**
     * Returns UNKNOWN when nothing has been stored; stored values come only from name(), so
     * valueOf gets a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = w.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        } // if

        return status;
    } // readStatus


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate


    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader holds the writer created by savePlaylist, so it is left
        // alone and only a read is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
          (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    } // onDestroy


    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p;
        String action;
        Intent resultIntent;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                  DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips the loader and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a result: even a non-null playlist is then dropped
                    // and currentPlaylist stays unchanged.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                      (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } // if
                    else if (p != null) {
                        if (p != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = p;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        } // if
                    } // else if
                    else {
                        // The status extra tells receivers why. It is STALE, NOT_FOUND or
                        // ERROR_LOADING, which a failure the loader reported also sets.
                        resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } // else
                } // if
                else {
                    // broadcastError adds the filename extra only when it is non-null, so a null
                    // name arrives without one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } // else
            } // if
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                p = currentPlaylist;

                if (p != null) {
                    String playlistId = p.id;
                    Resources r;
                    boolean save = false;
                    // A missing extra yields 0, which is not a valid resource id, so callers must
                    // supply all four arrays.
                    int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so save can be true; savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Checked before building, so a cancel that arrived while this intent was
                    // queued stops it with no work done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } // if
                    else if (p != null && (r = getResources()) != null) {
                        // A fresh builder per expand, stored in the field so onStartCommand and
                        // onDestroy can cancel it mid-build.
                        playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);

                        if (playlistExpander != null) {
                            String[] files, titles, descriptions, trackTypes;

                            files = r.getStringArray(fileRes);
                            titles = r.getStringArray(titleRes);
                            descriptions = r.getStringArray(descRes);
                            trackTypes = r.getStringArray(typeRes);

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).
                              build();
                        } // if
                    } // else if

                    // A cancel during the build wins over any result, and currentPlaylist keeps
                    // the unexpanded playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } // if
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(p);

                        if (expandedPlaylist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        } // if

                        // Saving runs after the expanded broadcast, moving status on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } // else if
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } // else
                } // if
                else {
                    // No current playlist, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // else
            } // if
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } // else if
            else if (ACTION_CANCEL.equals(action))
                ;
        } // if
    } // onHandleIntent


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of after the work ahead of it. cancelled is never reset, so any load or expand still
     * queued in this instance reports cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            } // if
        } // if

        // The cancel intent is still queued here, and onHandleIntent then takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand


    /**
     * Also true while EXPANDING, so callers treat expansion as part of loading.
     */
    static boolean isLoading(ContextWrapper w) {
        PlaylistStatus s = readStatus(w);

        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    } // isLoading


    static boolean isExpanding(ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    } // isExpanding


    /**
     * EXPANDING counts too, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper w) {
        PlaylistStatus s = readStatus(w);

        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    } // isSaving


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    } // setCurrentPlaylist


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    } // getActionPrefix


    /**
     * Returns null on any failure, leaving the reason in status. Example: with maxAge 86400000 and
     * a file stamped 25 hours ago, age is 90000000, which exceeds maxAge, so status becomes STALE
     * and the file is never read. A timestamp in the future gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        // Kept in the field so a cancel can flag it while open or read is running.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // Returns null. A failed load sets ERROR_LOADING; a cancelled one leaves LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long age = now - playlistLoader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    } // if

                    // Reached only after the age check passes, so stale files are never parsed.
                    p = playlistLoader.read(this);

                    // Status turns FRESH only after read returns, so an exception from read leaves
                    // NOT_FOUND or ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(p);
                } // else
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // if

        return p;
    } // loadPlaylist


    private void savePlaylist(Playlist p, String filename) {
        // Stays null on success; any other value triggers the single error broadcast at the end.
        PlaylistStatus newStatus = null;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, which is why onDestroy skips cancelling it while SAVING.
            playlistLoader = new Playlist.PlaylistFile(p);

            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    // SAVED and its broadcast happen only when write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    newStatus = PlaylistStatus.ERROR_SAVING;
                }
            } // if
            else
                return;
        } // if
        else
            newStatus = PlaylistStatus.ERROR_SAVING;

        if (newStatus != null) {
            setStatus(newStatus);
            broadcastError(filename, null);
        } // if
    } // savePlaylist


    /**
     * The field and the stored preference are updated together so in-process and static readers
     * agree.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(KEY_STATUS, s);
    } // setStatus


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (preferences != null && (editor = preferences.edit()) != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call right after this sees the new
            // value.
            editor.commit();
        } // if
    } // saveStatus


    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so every caller sets the failure status before calling this.
        resultIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(resultIntent);
    } // broadcastError


    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, not the playlist id.
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    } // broadcastPlaylistSaved
} // Radio113789_PlaylistManager
