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
 * Class that handles loading, expanding and saving the current Radio242011 playlist
 * in a background thread.
 */
public class Radio242011_PlaylistManager extends IntentService {
    /**
     * Called while the static constants below are initialised, so it must not rely on any other
     * static field. The extra keys do not use this prefix.
     */
    public static String getPrefix() {
        return "com.LorbeTix.MusicSince50.Radio242011.PlaylistManager.";
    }

    // Intent actions
    private static final String ACTION_LOAD =
        getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
        getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
        getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
        getPrefix() + "action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
    /**
     * If this extra is absent, MAX_PLAYLIST_AGE_MILLISECS (86,400,000 ms) applies. A value of 0 or
     * below turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Default age beyond which a playlist is considered stale (1 day)
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 60 * 60 * 24 * 1000L;
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast intents and extras
    private static final String BROADCAST_PLAYLIST_LOADED =
        getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_STATUS =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences file in which the status is kept
    private static final String KEY_SAVED_PLAYLIST_LIST =
        "com.LorbeTix.MusicSince50.Radio242011.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance, which is destroyed once its intent
     * queue is empty. It is read by the static accessors and by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread. setStatus mirrors it
     * to preferences for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used for background operations
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * A cancel intent sets this on the main thread and the worker polls it. It is only ever set to
     * true, so each new instance starts uncancelled.
     */
    private volatile boolean cancelled;

    // Centrally dispatches broadcast
    private LocalBroadcastManager broadcastManager;

    // Creates an intent to load the current Radio242011 playlist
    static Intent createLoadIntent(Context context, String filename) {
		// Intent to load playlist
        Intent intent = new Intent(Radio242011_PlaylistManager.ACTION_LOAD, null,
        		context, Radio242011_PlaylistManager.class);

        // Set filename
        intent.putExtra(Radio242011_PlaylistManager.EXTRA_FILENAME, filename);
        
        // Add extra that forces the playlist to be loaded no matter its age
        intent.putExtra(Radio242011_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        // Return the intent
        return intent;
    }

    /**
     * The name given to super becomes the worker thread's name.
     */
    public Radio242011_PlaylistManager() {
        super("Radio242011_PlaylistManager");
    }

    /**
     * Reads the status last persisted by setStatus, so it works whether or not the service is
     * running. Gives UNKNOWN if none was stored; a stored name matching no PlaylistStatus constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences mainPrefs = cw.getSharedPreferences(
        		KEY_SAVED_PLAYLIST_LIST, Context.MODE_PRIVATE);

        if (mainPrefs != null && mainPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
            		mainPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    /**
     * Sets the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * These checks reflect the last persisted status, not whether a worker is busy right now.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Ensure that broadcast manager is set so that events can be dispatched
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone so the write is not marked cancelled. The expander is
     * cancelled in every state.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist = null;
    	
        if (intent != null) {
            // ACTION_CANCEL does its work in onStartCommand before queuing, so when it arrives
            // here nothing happens.
            final String action = intent.getAction();

            // Load action ?
            if (Radio242011_PlaylistManager.ACTION_LOAD.equals(action)) {
            	// Set status
                setStatus(PlaylistStatus.LOADING);

                // A missing or empty filename fails with ERROR_LOADING. After loading, the
                // cancelled flag or an expander cancelled earlier in this instance turns the
                // result into CANCELLED_LOADING. A null playlist broadcasts PLAYLIST_NOT_LOADED
                // with the status loadPlaylist left behind.
                final
                String filename = intent.getStringExtra(Radio242011_PlaylistManager.EXTRA_FILENAME);

                // Retrieve maximal age
                final long maxAge = intent.getLongExtra(
                		Radio242011_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                		Radio242011_PlaylistManager.MAX_PLAYLIST_AGE_MILLISECS);

                // Filename was not provided ?
                if (filename == null || "".equals(filename)) {
                	// Set status
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast error
                    broadcastError(filename, null);

                    // Stop here
                    return;
                }

                // Load existing current playlist
                playlist = loadPlaylist(filename, maxAge);

                // Cancelled by user ?
                if (cancelled || loader != null && loader.isCancelled()
                		|| expander != null && expander.isCancelled()) {
                	// Set status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    // Broadcast error
                    broadcastError(filename, null);
                    
                    // Stop here
                    return;
                }

                // Loading of existing playlist has failed ?
                if (playlist == null) {
                    // Create intent
                    Intent plIntent = new Intent();
                    
                    // Playlist filter
                    plIntent.setAction(
                    		Radio242011_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    
                    // Default category
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set status
                    plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_STATUS, status.name());

                    // Playlist file name
                    plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_FILENAME, filename);

                    // Dispatch it
                    broadcastManager.sendBroadcast(plIntent);

                    // Stop here
                    return;
                }
                
                // Has playlist been loaded ?
				if (playlist != null) {
					// Create intent
					Intent plIntent = new Intent();

					// Set action
					plIntent.setAction(Radio242011_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

					// Default category
					plIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Keep the playlist as the current one
					Radio242011_PlaylistManager.currentPlaylist = playlist;

					// Playlist key
					plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_FILENAME, filename);

					// Set playlist id
					plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

					// Send the intent
					broadcastManager.sendBroadcast(plIntent);
				}

				// Stop here
                return;
            }

            // Expand action ?
            else if (Radio242011_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Persisted before the null check, so isExpanding is true for the whole run,
                // including a failure.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Null unless a load, an expand or setCurrentPlaylist stored one. That case is
                // reported as ERROR_EXPANDING with neither filename nor id.
                Playlist unexpandedPlaylist = currentPlaylist;

                // No playlist to expand ?
                if (unexpandedPlaylist == null) {
					// Set status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error
					broadcastError(null, null);

					// Stop here
					return;
                }

                // Captured now so later broadcasts name the playlist that was being expanded.
                String playlistId = unexpandedPlaylist.id;

                // Create intent
                Intent plIntent = new Intent();

                // All four ids default to 0 when absent. 0 is never a valid resource id, so
                // getStringArray throws Resources.NotFoundException for a missing extra.
                int filesResResId = intent.getIntExtra(
                		Radio242011_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                		Radio242011_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                		Radio242011_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                		Radio242011_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(
                		Radio242011_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes the empty check, and savePlaylist then reports
                // ERROR_SAVING.
                boolean youChoosePlaylistSubSet = false;
                
                // Save the expanded playlist afterwards ?
                if (!"".equals(filename)) {
                	youChoosePlaylistSubSet = intent.getBooleanExtra(
                    		Radio242011_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                    		false);
                }

                Resources res = null;

				// A cancel that arrived before this point skips building an expander.
				if (cancelled) {
					// Set status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast error
					broadcastError(null, unexpandedPlaylist.id);
					return;
                } else if (unexpandedPlaylist != null
                        && (res = getResources()) != null) {
                    // Initialize expander
                    expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
                    		unexpandedPlaylist.name);
                    playlist = null;

                    if (expander != null) {
                        // These are passed to expand in the same order: files, titles,
                        // descriptions, track types.
                        String[] files = res.getStringArray(filesResResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copied so the expanded playlist keeps the source's order, mode,
                        // selection and options.

                        // Expand the playlist
                        playlist = expander.addTracks(
                            files, titles, descriptions, trackTypes).build();
                    }
                }

                // Expander must not have been cancelled during its lifetime
                if (expander != null && expander.isCancelled()) {
					// Set status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast error
					broadcastError(null, playlistId);

					// Stop here
					return;
                } else {
                    // The expander was not cancelled, so a null result means expansion failed.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

						// Notified with the unexpanded playlist, before currentPlaylist is
						// replaced and before the broadcast is sent.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        
                        if (playlist != null) {
                            // Set action
                            plIntent.setAction(Radio242011_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

                            // Default category
                            plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Keep the playlist as the current one
                            Radio242011_PlaylistManager.currentPlaylist = playlist;

                            // Add playlist id
                            plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_PLAYLIST_ID,
                            		playlist.id);

                            // Send the intent
                            broadcastManager.sendBroadcast(plIntent);
                        }
                    	// Requested to save the resulting playlist, which can be a subset
                    	// of the global playlist ?
                        if (youChoosePlaylistSubSet) {
	                    	// Runs after the EXPANDED broadcast. savePlaylist then overwrites the
	                    	// persisted status with SAVING, then SAVED or ERROR_SAVING.
	                    	savePlaylist(playlist, filename);
	                	}
                    } else {
						// Set status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast error
						broadcastError(null, playlistId);
                    }

                    // Stop here
                    return;
                }
            }

            // Save action ?
            else if (Radio242011_PlaylistManager.ACTION_SAVE.equals(action)) {
            	// Set status
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist
                savePlaylist(currentPlaylist, 
                		intent.getStringExtra(Radio242011_PlaylistManager.EXTRA_FILENAME));
            }
            
            // Cancel action ?
            else if (Radio242011_PlaylistManager.ACTION_CANCEL.equals(action)) {
            }
        }
    }

    // Cancels current operation when user has requested it
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives. A cancel therefore reaches the operation
        // the worker is running instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel action ?
            if (Radio242011_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Set before touching loader or expander, so the worker's checks see it even if
                // neither exists yet. Unlike onDestroy, this cancels the loader even during a
                // save.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stop here
                stopSelf();
            }
        }

        // The cancel intent is still handed to super and so gets queued.
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads playlist from a file
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field so a cancel or onDestroy on the main thread can reach it. Returns null
        // when cancelled, on a loader error, when stale, when the file is missing, or on an I/O
        // failure.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (loader != null) {
            // FileNotFoundException is an IOException, so its catch has to come first. A missing
            // file gives NOT_FOUND; other I/O failures give ERROR_LOADING.
            try {
            	// Time is taken before loading. Example: with maxAge 86,400,000 and a timestamp 25
            	// h old, the age is 90,000,000, so the playlist is STALE. A timestamp in the
            	// future (negative age) is also STALE, and maxAge <= 0 skips the check.
            	long curTime = System.currentTimeMillis();
            	
                loader.open(this, filename);

                // Playlist must not have been cancelled
                // during (de)serialization
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// Compute age of the playlist
                	long playlistAge = (curTime - loader.timestamp);
                	
                	// Force return of null if the playlist is outdated
                	if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    	// Set status
                        setStatus(PlaylistStatus.STALE);

                        // Stop here
                        return playlist;
                    }
                	
                    // The playlist is built only after the freshness check has passed.
                    playlist = loader.read(this);

                    // Set status
                    setStatus(PlaylistStatus.FRESH);
                    
					AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Playlist was cancelled during (de)serialization ?
                else {
                	// Stop here and return null
                	return playlist;
                }
            }
            // No previous playlist that can be loaded
            catch (FileNotFoundException fnfe) {
            	// Set status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                // Set status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Saves playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING without touching
        // any file.
        if (playlist == null || filename == null || "".equals(filename)) {
        	// Set status
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            // Dispatch broadcast error
            broadcastError(filename, null);

            // Stop here
            return;
        }

        // Set status
        setStatus(PlaylistStatus.SAVING);
        
		// Replaces the loader field so a cancel during the save reaches this loader.
		loader = new Playlist.PlaylistFile(playlist);

		// No loader to save the playlist
		if (loader == null) {
			// Stop here
			return;
		}

		try {
			loader.write(this, filename);
    		
    		// Set status
            setStatus(PlaylistStatus.SAVED);
            
            // Dispatch playlist saved
            broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
            
            // Set status
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            // Dispatch broadcast error
            broadcastError(filename, null);
		}
    }

    /**
     * broadcastError reads this field for EXTRA_STATUS, so set the status before broadcasting.
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	// Create intent
    	Intent plIntent = new Intent();
    	
    	// Playlist save filter
		plIntent.setAction(Radio242011_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		
		// Default category
        plIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Playlist key
        plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_FILENAME, filename);
        
        // Send the intent
        broadcastManager.sendBroadcast(plIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		final
		SharedPreferences mainPrefs = getSharedPreferences(
				KEY_SAVED_PLAYLIST_LIST, Context.MODE_PRIVATE);

		if (mainPrefs != null) {
			final
			SharedPreferences.Editor editor = mainPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Filename and playlist id are attached only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
    	// Create intent
    	Intent plIntent = new Intent();
    	
    	// Error filter
		plIntent.setAction(Radio242011_PlaylistManager.BROADCAST_ERROR);
		
		// Default category
        plIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set status
        plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_STATUS, status.name());

        // File name known ?
        if (filename != null) {
        	// Playlist key
            plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_FILENAME, filename);
        }
        
        // Playlist id known ?
        if (playlistId != null) {
        	// Playlist id
            plIntent.putExtra(Radio242011_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send the intent
        broadcastManager.sendBroadcast(plIntent);
    }
}
