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
 * onHandleIntent handles intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. The volatile fields carry state between them.
 */
public class Radio113799_PlaylistManager extends IntentService {
	/**
	 * setStatus mirrors this into shared preferences, so the static is* checks can read it without
	 * an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance. A failed or cancelled load or expansion leaves
	 * the previous value in place.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by CANCEL and never cleared, so later LOAD and EXPAND intents in this instance take
	 * the cancelled path.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio113799_PlaylistManager() {
		super("Radio113799_PlaylistManager");
	}


	static Intent createLoadIntent(final Context context, final String fileName) {
		/*
		 * Create an intent for loading a playlist from a file
		 */

		final Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.LOAD", null, context,
				Radio113799_PlaylistManager.class);

		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", fileName);

		/*
		 * We pass a 0 here because we want to ensure that the file is always
		 * loaded
		 */
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		/*
		 * Create a new loader so we can cancel it if requested
		 */
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Read before open, so the time spent opening does not add to the file age.
				final long currentTime = System.currentTimeMillis();
				loader.open(this, fileName);
				// A cancelled open returns null without changing status here, so it is still
				// LOADING. A failed open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAge = currentTime - loader.timestamp;
					// Age is checked only when maxAgeMilliSecs is positive, and a negative age
					// also counts as stale. With a limit of 86400000, a file aged 90000000 is
					// STALE and is not read.
					if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent checks for cancellation, so it happens
						// even when no LOADED broadcast follows.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and key as saveStatus. Mode 0 is MODE_PRIVATE.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getPrefix() {
		return "com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * @param pl
	 *            The playlist to save
	 * @param fileName
	 *            The file name of the saved playlist
	 */
	private void savePlaylist(final Playlist pl, final String fileName) {
		if ((pl != null) && (fileName != null) && !"".equals(fileName)) {
			// SAVING must be set before writing, because onDestroy skips cancelling the loader
			// while status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Kept in loader so that a CANCEL also reaches the writer.
			loader = new Playlist.PlaylistFile(pl);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(fileName);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * The field is set first because the broadcasts read status.name() right after this call.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void sendSavedBroadcast(final String fileName) {
		final Intent i = new Intent();
		i.setAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(final String statusKey, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(statusKey, status.name());
				// commit writes synchronously, so the is* checks see the new value as soon as this
				// returns.
				ed.commit();
			}
		}
	}

	private void sendErrorBroadcast(final String fileName, final String playlistID) {
		final Intent i = new Intent();
		i.setAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * If the status at this point is SAVING then we want to allow that to
		 * finish.
		 * Otherwise, if we have a saved loader we tell it to cancel its work
		 */
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		/*
		 * If we have a saved builder we tell it to cancel its work
		 */
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent
						.getLongExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName != null) && !"".equals(fileName)) {
					final Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs);
					
					/*
					 * If the operation was cancelled or we cancelled it after
					 * it
					 * finished we don't send any broadcasts.
					 */
					if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
							((expander == null) || !expander.isCancelled())) {
						// A null result covers stale, not found, read error and failed open. The
						// STATUS extra tells these apart.
						if (pl != null) {
							if (pl != null) {
								/*
								 * Success! Send a broadcast notifying that we
								 * loaded the list in question
								 */
								final Intent i = new Intent();
								i.setAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned only on success, so getCurrentPlaylist keeps the old
								// list after a failed load.
								currentPlaylist = pl;
								i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", fileName);
								i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.EXPAND".equals(action)) {
				/*
				 * Use the PlaylistBuilder to expand the current playlist and
				 * optionally save the result
				 */
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static, so a concurrent setCurrentPlaylist cannot change
				// the list mid-expansion.
				final Playlist existingPlaylist = currentPlaylist;
				String existingPlaylistID = null;
				Playlist expandedPlaylist = null;
				if (existingPlaylist != null) {
					existingPlaylistID = existingPlaylist.id;
					// A missing resource extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResID = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
					/*
					 * We'll save the new playlist if the intent says and if a
					 * fileName is given
					 */
					final boolean saveAfterExpanding =
							(!"".equals(fileName)) && intent
									.getBooleanExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked only once, before building. A CANCEL that arrives during addTracks
					// shows up through expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							/*
							 * Create a new builder so we can cancel it if
							 * needed
							 */

							expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
							// expander is assigned before the long work starts, so onStartCommand
							// and onDestroy can cancel it.
							if (expander != null) {
								/*
								 * Retrieve the new files, titles, descriptions
								 * and track types from the resources
								 */
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);

								/*
								 * Start from a fresh playlist builder with the
								 * information
								 * from the original playlist
								 */
								final Playlist.PlaylistBuilder builder = expander;
								// The id and name come from the constructor. These four fields are
								// taken from the snapshot before addTracks runs.
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					/*
					 * If the operation was cancelled or we cancelled it after
					 * it
					 * finished we don't send any broadcasts.
					 */
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, existingPlaylistID);
					} else {
						/*
						 * If we got the expansion OK, post a broadcast
						 * (as well as saving the playlist, if requested)
						 */
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(existingPlaylist);
							/*
							 * Success! Send a broadcast notifying that we
							 * expanded the list in question
							 */
							if (expandedPlaylist != null) {
								final Intent i = new Intent();
								i.setAction("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before any save, so a later SAVE intent writes the
								// expanded list.
								currentPlaylist = expandedPlaylist;
								i.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}

							/*
							 * Save the new playlist if requested
							 */
							if (saveAfterExpanding) {
								// A null fileName passes the empty-string test above, and
								// savePlaylist then reports ERROR_SAVING.
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, existingPlaylistID);
						}
					}
				} else {
					// Reached when there is no current playlist, so the error carries a null
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, existingPlaylistID);
				}
			} else if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				// With no current playlist, this ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				 * Nothing to do here - cancelling is handled in
				 * onStartCommand
				 */
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent would only see CANCEL after
			// the intents queued ahead of it.
			if ("com.LorbeTix.MusicSince50.Radio113799.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				 * Cancel any loading, saving or expanding in progress
				 */
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// Stopping runs onDestroy, which repeats the cancellation for any work still
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent still goes through super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
