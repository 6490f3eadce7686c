/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through in-process LocalBroadcastManager broadcasts. The last loaded or
 * expanded playlist lives in a static field shared by all instances; EXPAND and SAVE read it, and
 * the load and expand broadcasts replace it. Each status change goes into a field, for the status
 * extra of broadcasts, and into private SharedPreferences, so other components can query it
 * through readStatus and the is... helpers. A CANCEL intent acts at once on the main thread by
 * flagging the service and cancelling the current loader and builder.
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

public class Radio113824_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because CANCEL is handled in onStartCommand on the main thread,
	 * while the jobs read the same fields on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	private static Playlist currentPlaylist;
	
	public Radio113824_PlaylistManager() {
		super("Radio113824_PlaylistManager");
	}
	
	/**
	 * CANCEL has to act here rather than in onHandleIntent: the worker thread takes intents one
	 * after another and would only reach it after the running job ends. The intent is still passed
	 * to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio113824_PlaylistManager.Action.CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
    // Handles the load, expand and save actions; cancelling is handled in onStartCommand.
	@Override
	protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
        	
            final String action = intent.getAction();
            
            if (Radio113824_PlaylistManager.Action.LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                // When the extra is absent the default is 86,400,000 ms, which is 24 hours; a
                // value of 0 or less turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
            	// Cancellation wins over any result, so a playlist read before the cancel landed
            	// is not broadcast as loaded.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else if (loadedPlaylist == null) {
            		// The status extra tells why nothing loaded, normally STALE, NOT_FOUND or
            		// ERROR_LOADING as set by loadPlaylist.
            		broadcastPlaylistNotLoaded(filename);
            	} else {
                	broadcastPlaylistLoaded(loadedPlaylist, filename);
            	}
            } else if (Radio113824_PlaylistManager.Action.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local copy keeps the whole job on one playlist even if the static field is
            	// replaced meanwhile.
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
                // Four parallel string-array resources describe the tracks; each id is 0 when its
                // extra is absent.
                final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
            	String saveToFilename = intent.getStringExtra(Extra.FILENAME);
            	// Saving needs the flag and a filename that is not empty. A null filename passes
            	// this test, but savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	} else if (playlist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
		                // A fresh builder keeps the playlist's id and name and fills it from the
		                // resource arrays. It is stored in the field so that CANCEL can stop it.
		                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		                if (expander != null) {
		                    final String[] files = resources.getStringArray(filesResId);
		                    final String[] titles = resources.getStringArray(titlesResId);
		                    final String[] descriptions = resources.getStringArray(descriptionsResId);
		                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
		        			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                }
            		}
            	}
            	// This is checked before the result, so a cancelled build is reported as
            	// CANCELLED_EXPANDING even if it returned a playlist.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
            		// This broadcast also makes the expanded playlist the current one. Saving
            		// comes after it, so the status moves from EXPANDED to SAVING, then to SAVED
            		// or ERROR_SAVING.
            		broadcastPlaylistExpanded(expandedPlaylist);
	                if (saveAfterExpanding) {
	                    savePlaylist(expandedPlaylist, saveToFilename);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (Radio113824_PlaylistManager.Action.SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String saveToFilename = intent.getStringExtra(Extra.FILENAME);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, saveToFilename);
            } else if (Radio113824_PlaylistManager.Action.CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
	}
	
	/**
	 * The field feeds broadcast status extras, and the persisted copy lets readStatus see the
	 * value from other components and after the service stops.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(Key.STATUS, newStatus);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the last status is SAVING the loader is left alone, so a write still in progress is
		// not cancelled on destroy.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isPending()) {
				expander.cancel();
			}
			
		}
		super.onDestroy();
	}
	
	/**
	 * The loader field is reused for writing, so a CANCEL during a save reaches the writer too. A
	 * null playlist or a null or empty filename fails without writing.
	 */
	private void savePlaylist(Playlist newPlaylist, String saveToFilename) {
		if (newPlaylist == null || saveToFilename == null || "".equals(saveToFilename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(saveToFilename, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistFile(newPlaylist);
	        if (loader == null) {
	        	return;
	        }
	        try {
				loader.write(this, saveToFilename);
	    		setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveToFilename);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(saveToFilename, null);
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file opens, was neither cancelled nor failed, and is
	 * fresh. Every other path returns null, and the status tells why, except after cancellation,
	 * which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistFile();
		Playlist obj = null;
        if (loader != null) {
	        try {
	        	long loadStartTime = System.currentTimeMillis();

	        	loader.open(this, filename);
	        	
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when loading started. For example, a max age of
					// 86,400,000 and a timestamp 90,000,000 ms before the start give STALE. A
					// timestamp after the start gives a negative age and is also STALE.
					long ageMilliSecs = loadStartTime - loader.timestamp;
		        	if (maxAgeMilliSecs > 0 &&
		        		(ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
		        		setStatus(PlaylistStatus.STALE);
		        	} else {
			        	obj = loader.read(this);
			        	setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(obj);
		        	}
	        	} else if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
					e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return obj;
	}

    private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status is stored by enum name so readStatus can turn it back with valueOf.
				// commit writes synchronously, so a readStatus right after sees the new value.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status was ever stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Key.STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Key.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context radio, String playlistFilename) {
		Intent expandIntent = new Intent(Action.LOAD, null, radio, Radio113824_PlaylistManager.class);
		expandIntent.putExtra(Extra.FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check, so a file of any age loads.
		expandIntent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return expandIntent;
	}

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
        intent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        intent.putExtra(Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
	        intent.setAction(Broadcast.PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The static field is set before sending, so receivers can fetch the playlist with
	        // getCurrentPlaylist; the intent itself carries only the filename and id.
	        currentPlaylist = loadedPlaylist;
	        intent.putExtra(Extra.FILENAME, filename);
	        intent.putExtra(Extra.PLAYLIST_ID, loadedPlaylist.id);
	        broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
        	Intent intent = new Intent();
            intent.setAction(Broadcast.PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * The filename and playlist id are added only when non-null; the status extra names the phase
     * that failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	public static String getActionPrefix() {
		return "com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING ||
		readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING ||
		readStatus == PlaylistStatus.EXPANDING;
	}
	
	private static final String PREFERENCES_NAME = "com.LorbeTix.MusicSince50.Radio113824.PlaylistManager";

    static class Extra {
    	
    	static final String PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.extra.";
    	
        static final String FILENAME = PREFIX + "FILENAME";
        static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
        
		static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
		static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
		
		static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
		
		static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
		
        static final String STATUS = PREFIX + "STATUS";
    }
    
    static class Key {
    	
        /**
         * SharedPreferences key under which setStatus stores the status name.
         */
        static final String STATUS = "STATUS";
        
    }

    static class Broadcast {
    	
    	private static final String PREFIX = "com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.broadcast.";

        // Sent when a playlist was loaded as the current playlist.
        static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";

        // Sent when no playlist could be loaded.
        static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
        
        // Sent when a playlist was expanded and set as the current playlist.
        static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";

        // Sent when a playlist was saved to a file.
        static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";

        // Sent when loading, expanding or saving failed or was cancelled.
        static final String ERROR = PREFIX + "ERROR";
    	
    }
    
    static class Action {
    	
    	private static final String PREFIX = "com.LorbeTix.MusicSince50.Radio113824.PlaylistManager.action.";
    	
    	static final String LOAD = PREFIX + "LOAD";
    	
        static final String EXPAND = PREFIX + "EXPAND";
        
    	
        static final String SAVE = PREFIX + "SAVE";
        
        static final String CANCEL = PREFIX + "CANCEL";

    }
    
}
