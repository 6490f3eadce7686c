/*
 * Runs playlist load, save, expand and cancel requests as intents, one at a time on the
 * IntentService worker thread, and reports each outcome to in-process listeners through
 * LocalBroadcastManager. The playlist being worked on lives in the static currentPlaylist: a
 * successful load or expansion replaces it and a save writes it out, so results depend on the
 * order requests arrive in. Status changes go through setStatus, which updates the volatile status
 * used in broadcast extras and commits it to SharedPreferences so other components can poll it
 * with readStatus. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or builder through the volatile fields.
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

public class Radio113793_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance and can be read or replaced from outside
	 * through getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it on success,
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy use them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistIo;
	private volatile Playlist.PlaylistBuilder expander;

	
	public Radio113793_PlaylistManager() {
		super("Radio113793_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save in progress is left to run; only a pending or running load has its loader state
		// set to CANCELLED, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistIo != null &&
				(playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
	 * and accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.LOAD", null, context, Radio113793_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				// Without the extra the limit defaults to 86400000 ms, which is one day;
				// createLoadIntent always sets it to 0.
				long maxAgeMsecs = intent.getLongExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An absent or empty filename is reported as ERROR_LOADING, and broadcastError
				// leaves out the FILENAME extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
					// Cancellation is checked only after the load returns, so a cancelled request
					// reports CANCELLED_LOADING even when a playlist was read and already passed
					// to AudioService.onPlaylistLoaded.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// A null result without cancellation carries whatever status loadPlaylist
						// left, for example STALE, NOT_FOUND or ERROR_LOADING, so listeners can
						// tell why nothing was loaded.
						Intent resultIntent = new Intent();
						resultIntent.setAction(
								"com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS",
								status.name());
						resultIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(resultIntent);						
					}
					else if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(
								"com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes the shared current one before the broadcast goes
						// out, so receivers calling getCurrentPlaylist see it; only its id travels
						// in the extras.
						currentPlaylist = playlist;
						resultIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
								filename);
						resultIntent.putExtra(
								"com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(resultIntent);						
					}
				}
			}
			else if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE takes no playlist from the intent; it writes the current one, and
				// savePlaylist reports ERROR_SAVING if that is null or the filename is null or
				// empty.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String basePlaylistId = basePlaylist.id;
				Playlist newPlaylist = null;
				Resources resources = null;
				// The four ids must name string arrays; a missing extra gives 0, and
				// Resources.getStringArray throws Resources.NotFoundException for an id that does
				// not exist.
				int getFilesResId = intent.getIntExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", 0);
				int getTitlesResId = intent.getIntExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", 0);
				int getDescriptionsResId = intent.getIntExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int getTrackTypesResId = intent.getIntExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// The flag is read whenever the filename is not the empty string, including when
				// it is null, in which case savePlaylist later ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
						"com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
				}
				// A cancelled request reports the cancellation and stops there
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					resources = getResources();
				}
				if (resources != null) {
					// The builder is stored in the field before the arrays are read, so a CANCEL
					// handled in onStartCommand can call expander.cancel() while addTracks or
					// build is running.
					expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(getFilesResId);
						String[] titles = resources.getStringArray(getTitlesResId);
						String[] descriptions = resources.getStringArray(
								getDescriptionsResId);
						String[] trackTypeStrings = resources.getStringArray(
								getTrackTypesResId);
						expander.source = basePlaylist.source;
						newPlaylist = expander.addTracks(files, titles, descriptions,
								trackTypeStrings).build();						
					}
				}
				// A cancel seen by the builder wins over its result: any new playlist is dropped
				// and CANCELLED_EXPANDING is reported with the base playlist id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,  basePlaylistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the base playlist before currentPlaylist is
					// switched to the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
					if (newPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(
								"com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						resultIntent.putExtra(
								"com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(resultIntent);						
					}
					// Saving follows the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or an ERROR carrying ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					// No expanded playlist and no builder cancel yields ERROR_EXPANDING for the
					// base playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier request is still being handled instead of waiting behind it. It sets cancelled,
	 * marks any loader and builder cancelled and stops the service; the CANCEL intent is still
	 * passed on to the queue, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Opens the file, checks its age and then reads it, returning null on cancel, failure,
	 * staleness or a missing file with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistFile();
		if (playlistIo != null) {
			try {
				long currentTimeMsecs = System.currentTimeMillis();
				playlistIo.open(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// Age is measured from the time taken before open. Example: maxAgeMsecs
					// 86400000, now 200000000 and timestamp 100000000 give an age of 100000000,
					// which is over the limit, so STALE is set and null returned; a timestamp
					// later than now gives a negative age and is also STALE.
					long ageMsecs = currentTimeMsecs - playlistIo.timestamp;
					if (maxAgeMsecs > 0) {
						if (ageMsecs < 0 || ageMsecs > maxAgeMsecs) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// Status becomes FRESH and AudioService is notified here, before the caller
					// checks for cancellation.
					playlist = playlistIo.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Writes through a new PlaylistFile that also replaces playlistIo; a null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast, while success
	 * sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOk = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistFile(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.write(this, filename);
					savedOk = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(resultIntent);
	}


	/**
	 * Status must be set before calling, since the STATUS extra is the current status name;
	 * FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(resultIntent);
	}
	
	
	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.LorbeTix.MusicSince50.Radio113793.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(name, status.name());
		// commit writes synchronously, so the new value is stored before the request moves on and
		// readStatus in another component can see it.
		editor.commit();
	}
	

	/**
	 * Reads the value setStatus stored under STATUS, or UNKNOWN when the key is absent;
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.LorbeTix.MusicSince50.Radio113793.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(
				"STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	

	/**
	 * Status only changes here, which keeps the field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	
	/**
	 * These helpers poll the stored status, so they reflect the last state any request reached,
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Shared start of the action and broadcast strings used above; the extra keys use a different
	 * prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.LorbeTix.MusicSince50.Radio113793.PlaylistManager.";
	}
}
