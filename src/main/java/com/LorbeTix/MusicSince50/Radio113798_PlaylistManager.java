/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file, EXPAND fills the current playlist with tracks from four string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field
 * and in SharedPreferences, so static helpers such as isLoading can read it from any context.
 * Outcomes go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field that getCurrentPlaylist exposes. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or builder before CANCEL's own turn in the queue.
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

public class Radio113798_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError copies its current name into error broadcasts.
	 */
	private volatile PlaylistStatus			status				= PlaylistStatus.UNKNOWN;

	/**
	 * Assigned only in onStartCommand and never reset, so once CANCEL arrives every later LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean				cancelled;

	/**
	 * Holds whichever file object is reading or writing, so the main thread can mark it CANCELLED
	 * while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile			playlistLoader;
	private volatile Playlist.PlaylistBuilder			playlistExpander;
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * Static so the playlist outlives a single service instance and can be read without one;
	 * EXPAND and SAVE both start from it.
	 */
	private static Playlist			currentPlaylist;

	public Radio113798_PlaylistManager() {
		super("Radio113798_PlaylistManager");
	}

	/**
	 * Sets max age 0, which makes loadPlaylist skip its staleness check and read the file whatever
	 * its age; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, String filename) {

		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.LOAD", null, context, Radio113798_PlaylistManager.class);

		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);

		long maxAgeMillis = 0l;
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader == null)
			return playlist;

		try {
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// cancelled or failed
			} else {

				long age = now - playlistLoader.timestamp;

				// With a one-day limit, a file stamped 25 hours ago gives age 90000000 > 86400000,
				// so it is STALE and null is returned; a timestamp in the future gives a negative
				// age and is also stale.
				if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {

					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);

					// Only this branch returns a non-null playlist; on cancellation the status is
					// left as LOADING.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {

			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {

			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file and key that persistStatus writes; with nothing stored it
	 * returns UNKNOWN, and a stored string must be an enum constant name because valueOf accepts
	 * nothing else.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * The action and broadcast strings all begin with this prefix, e.g. prefix + "action.LOAD";
	 * the extra keys use a different prefix without Radio113798.
	 */
	public static String getActionPrefix() {
		return "com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename skips the write and falls through to ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy can see it; onDestroy leaves it alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				// Returning here keeps a successful save from reaching the error status below; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses commit rather than apply so the value is on disk before the next status change or a
	 * static reader checks it.
	 */
	private void persistStatus(final String KEY, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status must be set before calling, since the broadcast carries whatever status holds at
	 * that moment.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must exist before onHandleIntent runs, because every outcome is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader in SAVING is left running so a write in progress is not cut off.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
			if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over a loaded playlist: even when loadPlaylist returned one, a
				// cancel flag makes this report CANCELLED_LOADING and leaves currentPlaylist
				// unchanged.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {

					if (playlist != null) {

						Intent intent2 = new Intent();
						intent2.setAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist already see the new playlist.
						currentPlaylist = playlist;
						
						intent2.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);
						intent2.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {

					Intent intent2 = new Intent();
					intent2.setAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory("android.intent.category.DEFAULT");
					// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader reported cancelled.
					intent2.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(intent2);
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once into a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				Playlist currentPlaylist = Radio113798_PlaylistManager.currentPlaylist;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String	    playlistId	  	= currentPlaylist.id;
				// All four ids must be supplied; with the default 0, getStringArray finds no
				// resource and throws.
				final int     filesResId	  	= intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", 0);
				final int    titlesResId	  	= intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int     descriptionsResId	= intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int     trackTypesResId	= intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String	    filename	  	= intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				// A null filename makes "".equals false, so a null name with the flag set still
				// calls savePlaylist, which then reports ERROR_SAVING.
				final boolean  saveAfterExpanding	= !"".equals(filename) && intent.getBooleanExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
					
				} else if (currentPlaylist != null) {
					
					Resources resources = getResources();
					if (resources == null)
						playlist = null;
					else {

						this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (this.playlistExpander == null)
							playlist = null;
						else {

							final String files[] = resources.getStringArray(filesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[] = resources.getStringArray(trackTypesResId);
							
							// The screen hands over a playlist without tracks, so the expanded
							// one holds the resource arrays' tracks.

							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The builder's cancel flag is checked after build, so a cancel that arrives
				// mid-expansion discards the result.
				if (this.playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// Receives the playlist as it was before expansion, because the static field
					// is replaced only after this call.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (playlist != null) {

						Intent intent2 = new Intent();
						intent2.setAction("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory("android.intent.category.DEFAULT");
						
						Radio113798_PlaylistManager.currentPlaylist = playlist;
						
						intent2.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}

					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}
			} else if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.SAVE".equals(action)) {

				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

				return;

			} else if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.CANCEL".equals(action)) {

				// Real cancellation happened in onStartCommand; this queued copy only has to pass
				// through.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would reach CANCEL only after
			// the running intent finishes.
			if ("com.LorbeTix.MusicSince50.Radio113798.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, which is why onHandleIntent has a
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
