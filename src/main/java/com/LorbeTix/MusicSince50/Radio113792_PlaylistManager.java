/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and persists a status value in private
 * SharedPreferences, so other components can query it through the static readers. Load rejects a
 * file older than the requested maximum age. Expand builds a new playlist from the current one
 * plus tracks from four resource string arrays, and can then save it. Save writes the static
 * current playlist to a file. A CANCEL intent is handled in onStartCommand, before it is queued,
 * and it flags the running job through the volatile fields.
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

public class Radio113792_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.action.LOAD";
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAgeMillis is above 0; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context ctx,String playlistFileName) {
		Intent loadIntent = new Intent(ACTION_LOAD,null,ctx,Radio113792_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,playlistFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return loadIntent;
	}
	
	/**
	 * Returns a playlist only when the file opens, the read is neither cancelled nor failed, and
	 * the file is fresh enough; otherwise it returns null with the status set. Example: with a max
	 * age of 86400000 and a timestamp 90000000 ms before now, the age exceeds the limit, so the
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String playlistFileName,long maxAgeMillis) {
		Playlist playlist = null;
		// The store is kept in a field, not a local, so onStartCommand and onDestroy can mark it
		// CANCELLED while the read is running.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The current time is taken before open, so the age is measured from when this
				// request started.
				long now = System.currentTimeMillis();
				playlistStore.open(this, playlistFileName);
				// If the read was cancelled, this returns null and leaves the status unchanged; a
				// failed read sets ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// A negative age means the stored timestamp lies in the future, and that case
					// is also treated as stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before broadcastPlaylistLoaded
						// replaces currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Last status set by this instance; onDestroy reads it, and the broadcast helpers copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast helper dereferences it.
	 */
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and not cleared in this class, so later load and expand jobs in
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reads the persisted value, so callers need no reference to the running service. Returns
	 * UNKNOWN when the preferences are null or hold no STATUS key.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Written by the loaded and expanded broadcast helpers and by setCurrentPlaylist; the expand
	 * and save jobs read it.
	 */
	private static Playlist currentPlaylist;
	public static String getKeyPrefix() {
		return PLAYLIST_MANAGER + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private static final String ACTION_EXPAND = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.action.EXPAND";
	
	/**
	 * Updates the field and persists the value, so readStatus in other components sees each
	 * change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS,status);
	}
	
	private static final String ACTION_SAVE = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.action.SAVE";
	
	/**
	 * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast. On success the early return skips that error path.
	 */
	private void savePlaylist(Playlist playlist,String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}
	
	static final String PACKAGE_NAME = "com.LorbeTix.MusicSince50.Radio113792";
	static final String PLAYLIST_MANAGER = PACKAGE_NAME + ".PlaylistManager";
	
	private static final String ACTION_CANCEL = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_PLAYLIST_LOADED = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_SAVED = "com.LorbeTix.MusicSince50.Radio113792.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
	/**
	 * Preferences key under which writeStatus stores the status name.
	 */
	static final String STATUS = "STATUS";
	
	public Radio113792_PlaylistManager() {
		super("Radio113792_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (playlistStore != null) {
						playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}
					this.stopSelf();
				}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
				// A missing or empty name fails at once, without touching the store.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName,null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName,maxAgeMillis);
					// Cancellation is checked before success, so a playlist that was read just
					// before a cancel is dropped and not broadcast.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName,null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, playlistFileName);
					} else {
						broadcastPlaylistNotLoaded(playlistFileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared playlist, so a later change to currentPlaylist
				// does not affect this job.
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = oldPlaylist != null ? oldPlaylist.id : null;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					// Missing resource ids default to 0 and are passed to getStringArray
					// unchanged.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is true and the name is not the empty
					// string; savePlaylist also rejects a null name.
					boolean savingAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
						        // Stored in a field so onStartCommand and onDestroy can cancel the
						        // build.
						        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,oldPlaylist.name);
						        if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The new playlist keeps the old playlist's source.
									playlistExpander.source = oldPlaylist.source;
									newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						        }
							}
						} 
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist before broadcastPlaylistExpanded
						// makes the new one current.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							broadcastPlaylistExpanded(newPlaylist);
						}
						if (savingAfterExpanding) {
							// The status then moves on from EXPANDED to SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					// Reached when there is no current playlist, so the error broadcast carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Sends the status name, such as STALE or NOT_FOUND, which loadPlaylist left to explain why
	 * nothing loaded.
	 */
	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		Intent notLoadedReply = new Intent();
		notLoadedReply.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedReply.addCategory(Intent.CATEGORY_DEFAULT);
		// The status explains why nothing loaded, e.g. STALE, NOT_FOUND, or ERROR_LOADING after a
		// failed read.
		notLoadedReply.putExtra(EXTRA_STATUS, status.name());
		notLoadedReply.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(notLoadedReply);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist,String playlistFileName) {
		if (playlist != null) {
			Intent loadedReply = new Intent();
			loadedReply.setAction(ACTION_PLAYLIST_LOADED);
			loadedReply.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current only here, when the load result is published.
			currentPlaylist = playlist;
			loadedReply.putExtra(EXTRA_FILENAME, playlistFileName);
			loadedReply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loadedReply);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent loadedReply = new Intent();
			loadedReply.setAction(ACTION_PLAYLIST_EXPANDED);
			loadedReply.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			loadedReply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(loadedReply);
		}
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent loadedReply = new Intent();
		loadedReply.setAction(ACTION_PLAYLIST_SAVED);
		loadedReply.addCategory(Intent.CATEGORY_DEFAULT);
		loadedReply.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(loadedReply);
	}
	
	/**
	 * Receivers tell the failed stage from EXTRA_STATUS; the file name and id are added only when
	 * they are not null.
	 */
	private void broadcastError(String playlistFileName,String playlistId) {
		Intent errorReply = new Intent();
		errorReply.setAction(ACTION_ERROR);
		errorReply.addCategory(Intent.CATEGORY_DEFAULT);
		errorReply.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			errorReply.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			errorReply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorReply);
	}
	
	private void writeStatus(String key,PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the job goes on.
				prefsEditor.commit();
			}
		}
	}
	
}
