/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * last loaded playlist from string-array resources, saving it, and cancelling whatever is in
 * progress. Each job moves the shared status through setStatus, which also persists it to private
 * shared preferences so the static readStatus and is* helpers can query it from any context.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The loaded
 * or expanded playlist lives in the static lastLoadedPlaylist, which expand and save read and
 * which load and expand replace. Cancel intents are acted on in onStartCommand on the main thread
 * while a job may still be running on the worker, which is why the job fields are volatile.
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

public class Radio113803_PlaylistManager extends IntentService {

    /**
     * Prefix for the action and broadcast names; the extra keys use EXTRA_PREFIX instead.
     */
    private static final String PACKAGE_PREFIX = "com.LorbeTix.MusicSince50.Radio113803.PlaylistManager.";

    /** Prefix of the intent extra keys. */
    private static final String EXTRA_PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.";

    /** Name of the shared preferences holding the playlist status. */
    private static final String PREFS_NAME = "com.LorbeTix.MusicSince50.Radio113803.PlaylistManager";

    /** Intent action for a "load playlist" intent. */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

    /** Intent action for a "save playlist" intent. */
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    /** Intent action for a "expand playlist" intent. */ 
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

    /** Intent action for a "cancel processing (loading, expanding, etc.) playlist" intent. */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    /** Intent action broadcast when a playlist has been loaded successfully. */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Intent action broadcast when a playlist could not be loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Intent action broadcast when a playlist has been expanded successfully. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Intent action broadcast when a playlist has been saved successfully. */
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Intent action broadcast when an error has occurred while loading, saving, expanding, etc. playlist. */
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    /** Filename parameter for "save playlist" intent or "load playlist" intent. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
            
    /** Unique id for the playlist returned in the broadcast after successfully loading the playlist. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /** The playlist status parameter for the broadcasted error. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** Resource id for the audio track files for "expand playlist" intent. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /** Resource id for the audio track titles for "expand playlist" intent. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /** Resource id for the audio track descriptions for "expand playlist" intent. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /** Resource id for the audio track types for "expand playlist" intent. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /** Whether the playlist is saved after the "expand playlist" intent has expanded it. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /** Maximum number of milliseconds the playlist file is allowed to be after which it is considered "stale"
     * and will be re-created (reloaded). */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** Default maximum age of the playlist file in milliseconds (one day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;;
    
    /** The last loaded or expanded playlist. */
    private static Playlist lastLoadedPlaylist;
    
    /**
     * Set in onCreate and used by every broadcast, so broadcasts reach only receivers registered
     * in this process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the worker thread and read from onDestroy and broadcastError; setStatus keeps it
     * in step with the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reused for both reading (loadPlaylist) and writing (savePlaylist); onStartCommand and
     * onDestroy mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Radio113803_PlaylistManager() {
        super("Radio113803_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
        	playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus  == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts for this check too, because an expand with EXTRA_SAVE_AFTER_EXPANDING set
     * goes on to call savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus  == PlaylistStatus.EXPANDING;
    }
    
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age, even one with a
     * future timestamp, is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio113803_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // never too old
        return intent;
    }
    
    /**
     * Static, so it outlives a single service instance and is shared with every caller in the
     * process.
     */
    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }
    
    static void setLastLoadedPlaylist(Playlist playlistToBeLastLoaded) {
    	lastLoadedPlaylist = playlistToBeLastLoaded;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Must run before onHandleIntent, since every result is sent through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader left over from a save is not flagged while the status is SAVING, so an
    	// in-progress write is not marked cancelled; pending or running reads and expansions are.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, handling one queued intent at a time; the status is set first so
     * readers see LOADING, EXPANDING or SAVING while the job runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	
            	// A null or empty filename skips loading and ends with ERROR_LOADING plus an error
            	// broadcast carrying no filename extra.
            	if (filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAge);
            		// Checked after loading returns, so a cancel that arrived mid-load wins even
            		// if a playlist was read.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else {
        				if (playlist != null) {
                    		if (playlist != null) {
                    			Intent playListLoadedIntent = new Intent();
                    			playListLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    			playListLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			lastLoadedPlaylist = playlist;
                    			playListLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    			playListLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    			broadcastManager.sendBroadcast(playListLoadedIntent);
                    		}
                        } else {
            				// The status here is whatever loadPlaylist last set, e.g. STALE,
            				// NOT_FOUND or ERROR_LOADING, letting receivers tell why nothing was
            				// loaded.
            				Intent playListNotLoadedIntent = new Intent();
            				playListNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				playListNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				playListNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            				playListNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            				broadcastManager.sendBroadcast(playListNotLoadedIntent);
                        }
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works only on the playlist stored by an earlier load or expand; with
            	// none stored it ends in ERROR_EXPANDING with no id.
            	Playlist playlistToExpand = lastLoadedPlaylist;
            	if (playlistToExpand != null) {
            		final String playlistId = playlistToExpand.id;
            		Playlist newPlaylist = null;
            		// All four resource ids are expected; a missing extra reads as 0, which
            		// Resources.getStringArray rejects with Resources.NotFoundException.
            		final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            		final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename still passes this test, e.g. null filename with the flag
            		// true gives savePlaylist(newPlaylist, null), which ends in ERROR_SAVING and
            		// an error broadcast.
            		final boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		// Only the flag set by a cancel intent is checked here; a builder cancelled
            		// during addTracks or build is caught by the check below.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistToExpand.id);
            			return;
            		} else {
            			final Resources resources = getResources();
            			if (resources != null) {
            				expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
            				if (expander != null) {
            					final String[] audioTrackFiles = resources.getStringArray(filesResourceId);
            					final String[] audioTrackTitles = resources.getStringArray(titlesResourceId);
            					final String[] audioTrackDescriptions = resources.getStringArray(descriptionsResourceId);
            					final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
            					newPlaylist = expander.addTracks(audioTrackFiles, audioTrackTitles, audioTrackDescriptions, trackTypes).build();
            				}
            			}
            		}

            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            			return;
            		}

            		if (newPlaylist != null) {
            			// EXPANDED is stored before the broadcast, and the expanded playlist
            			// replaces lastLoadedPlaylist before receivers can ask for it.
            			setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(playlistToExpand);
            			if (newPlaylist != null) {
            				Intent playListExpandedIntent = new Intent();
            				playListExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				playListExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				lastLoadedPlaylist = newPlaylist;
            				playListExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            				broadcastManager.sendBroadcast(playListExpandedIntent);
            			}
            			// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
            			// after a successful expand-and-save the stored status is SAVED, not
            			// EXPANDED.
            			if (savePlaylist) {
            				savePlaylist(newPlaylist, playlistFilename);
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
            	// Saves whatever lastLoadedPlaylist holds; with no playlist or no filename,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(lastLoadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled or failed, and passed the
     * age check; every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
            try {
                // Taken before opening, so the file's age is measured from the moment the load
                // started.
                long timestamp = System.currentTimeMillis();
            	loader.open(this, filename);
            	if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageDeltaBetweenNowAndDue = timestamp - loader.timestamp;
                    // With maxAge 86,400,000 (one day), a file written two hours earlier gives a
                    // delta of 7,200,000, which is within range, so it is read and marked FRESH.
                    if (maxAge <= 0 || ageDeltaBetweenNowAndDue >= 0 && ageDeltaBetweenNowAndDue <= maxAge) { // A file with a future date is considered "stale"
                    	playlist = loader.read(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(playlist);
                    } else {
            			setStatus(PlaylistStatus.STALE);
                    }
            	} else if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException notFound) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                    e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	
    	return playlist;
    }

    /**
     * Success stores SAVED and sends BROADCAST_PLAYLIST_SAVED; a null playlist, null or empty
     * filename, or IOException during write falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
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
     * Every status change goes through here so the field and the persisted copy read by readStatus
     * stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent playListSavedIntent = new Intent();
		playListSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playListSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playListSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playListSavedIntent);
    }
    
    /**
     * Reads the current status for the broadcast, so callers must call setStatus first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent playListSavedIntent = new Intent();
		playListSavedIntent.setAction(BROADCAST_ERROR);
		playListSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playListSavedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playListSavedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playListSavedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playListSavedIntent);
    }
    
    /**
     * commit writes synchronously, so once setStatus returns, readStatus from another component
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = null;
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect at once instead of waiting behind the job
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels any loader or expander
            	// still pending or running.
            	stopSelf();
            }
    	}
    	
    	// The cancel intent is still queued to onHandleIntent, where it does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
