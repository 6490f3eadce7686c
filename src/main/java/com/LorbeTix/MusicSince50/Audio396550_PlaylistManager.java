/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes into the volatile status field and into private SharedPreferences, so other
 * components can poll it through the static readStatus helpers without binding to the service. A
 * LOAD opens the named file, checks its age, reads it, stores it as the static current playlist
 * and sends a local PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast. An EXPAND builds a
 * new playlist from the current one plus four string-array resources, replaces the current
 * playlist and may chain into a save. A CANCEL is seen in onStartCommand on the main thread, which
 * flags the shared loader and expander while earlier queued work is still running.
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

public class Audio396550_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; a finished load or expansion sets it, and
     * SAVE, EXPAND and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the file job in progress so onStartCommand and onDestroy can mark it cancelled from
     * the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, whereas a LOAD intent without
     * this extra gets the one-day default from onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ActionPrefix + "action.LOAD", null, context, Audio396550_PlaylistManager.class);
        intent.putExtra(Audio396550_PlaylistManager.FilenameExtra, filename);
        intent.putExtra(Audio396550_PlaylistManager.MaxAgeMilliSecsExtra, 0L);
                
        return intent;
    }
    
    /**
     * Returns null if the file is stale, missing or unreadable, or if open cancelled or failed. A
     * failed open sets ERROR_LOADING; a cancelled one leaves LOADING as set by onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        // Taken before the file is opened, so the age is measured from the moment loading began.
        final long timestamp = System.currentTimeMillis();
        
        if (loader != null) {
            try {
                loader.open(this, filename);
                    
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = timestamp - loader.timestamp;

                    // Example: with maxAge 86400000 and a file stamped 25 hours earlier, age is
                    // 90000000, which exceeds maxAge, so the status is STALE and null is returned.
                    // A negative age, meaning a stamp in the future, counts as stale too. A maxAge
                    // of 0 or less skips the check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Stale playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist returned here becomes the current playlist only in
                        // onHandleIntent, after the cancellation checks there.
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(final FileNotFoundException fe1) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe1) {
                ioe1.printStackTrace();
                playlist = null;
                    
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the value saveStatus stored in the same preferences file, whose name is ActionPrefix
     * without its trailing dot. Returns UNKNOWN until a status has been saved. The stored string
     * must be a PlaylistStatus constant name, since valueOf throws on anything else.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(ActionPrefix.substring(0, ActionPrefix.length() - 1), Context.MODE_PRIVATE);
        
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static public String getActionPrefix() {
        return ActionPrefix;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A successful write returns early after SAVED and a PLAYLIST_SAVED broadcast. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistFile(playlist);
            
            if (loader == null) {
                return;
            }
            
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus currentStatus) {
        status = currentStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent localIntent = new Intent();
        
        localIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FilenameExtra, filename);
        
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit blocks until the value is written; every path into setStatus starts in
     * onHandleIntent, so this runs off the main thread.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(ActionPrefix.substring(0, ActionPrefix.length() - 1), MODE_PRIVATE);
        
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status name tells receivers which failure occurred; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        
        intent.setAction(ActionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(StatusExtra, status.name());
        
        if (filename != null) {
            intent.putExtra(Audio396550_PlaylistManager.FilenameExtra, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(Audio396550_PlaylistManager.PlaylistId, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other two status checks, this reads the persisted status, so it reflects the last
     * request the service handled even after the service instance has gone.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Audio396550_PlaylistManager
     * Default constructor
     */
    public Audio396550_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio396550_PlaylistManager");
        
        // Starts at UNKNOWN so status is never null when broadcastError or onDestroy read it.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate because the service context is not usable in the constructor; all
        // broadcasts from this class stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file job is left running so a write is not cut short; otherwise a
        // running or pending load is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ActionPrefix + "action.LOAD").equals(action)) {
                // Set before the filename is checked, so an empty filename still passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio396550_PlaylistManager.FilenameExtra);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(Audio396550_PlaylistManager.MaxAgeMilliSecsExtra, 86400000L);
                
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrives is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the newly loaded one.
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(FilenameExtra, filename);
                            localIntent.putExtra(PlaylistId,  playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // extra is then NOT_FOUND, STALE or ERROR_LOADING and tells receivers why.
                        final Intent localIntent = new Intent();
                        
                        localIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(StatusExtra, status.name());
                        localIntent.putExtra(Audio396550_PlaylistManager.FilenameExtra, filename);
                        
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((ActionPrefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static field once, so the rest of the expansion works on a single
                // source playlist.
                final Playlist source = currentPlaylist;
                Playlist expanded = null;
                
                if (source != null) {
                    final String playlistId = source.id;
        
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(Audio396550_PlaylistManager.FilesResourceId, 0);
                    final int titlesResId = intent.getIntExtra(Audio396550_PlaylistManager.TitlesResourceId, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio396550_PlaylistManager.DescriptionsResourceId, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio396550_PlaylistManager.TrackTypesResourceId, 0);
                    final String filename = intent.getStringExtra(Audio396550_PlaylistManager.FilenameExtra);
                    // Autosave needs the flag plus a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean autosave = !"".equals(filename) && intent.getBooleanExtra(Audio396550_PlaylistManager.SaveAfterExpanding, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        final Resources resources = getResources();
                        
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = source.folder;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();                   
                            }
                        }
                    }
                    
                    // When no Resources were available, expanded stays null and the request ends
                    // as ERROR_EXPANDING.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(source);
                            
                            if (expanded != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(ActionPrefix + "broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                localIntent.putExtra(PlaylistId,  expanded.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (autosave) {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((ActionPrefix + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // With no current playlist, or without a filename extra, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio396550_PlaylistManager.FilenameExtra));
            }
            else if ((ActionPrefix + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches work that is already running instead of waiting its turn behind it.
            if ((ActionPrefix + "action.CANCEL").equals(action)) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is still handed to the IntentService queue; CANCEL does
        // nothing once it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The prefix ends in a dot: action and broadcast names append to it directly, and the
     * preferences file name drops the dot.
     */
    private static final String ActionPrefix = "com.LorbeTix.MusicSince50.Audio396550.PlaylistManager.";
    /**
     * Extra keys used both on intents sent to the service and on the broadcasts it sends back.
     */
    private static final String StatusExtra = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
    private static final String FilenameExtra = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
    private static final String FilesResourceId = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    private static final String TitlesResourceId = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DescriptionsResourceId = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TrackTypesResourceId = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SaveAfterExpanding = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MaxAgeMilliSecsExtra = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistId = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
}
