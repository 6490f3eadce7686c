/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step sets a PlaylistStatus that is held in
 * a field and also committed to shared preferences, so static helpers such as isExpanding can read
 * it from any context. A loaded or expanded playlist becomes the process-wide current playlist in
 * a static field, which expand and save read back. A CANCEL intent is acted on in onStartCommand
 * on the main thread: it flags the running loader or builder, and the worker checks those flags
 * after each step and broadcasts a cancelled status.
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

public class Radio113780_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, held in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Builder of the current expand, held so the main thread can cancel it; each expand replaces
	 * it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, each later load or expand handled by this
	 * instance also reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio113780_PlaylistManager()
	{
		super("Radio113780_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String pathAndFilename)
	{
		Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.LOAD", null, context, Radio113780_PlaylistManager.class);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", pathAndFilename);
		intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During SAVING the file loader is not touched, so a write in progress is not marked
		// cancelled; otherwise a pending or running load is flagged.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Resources resources;
		Playlist playlist;
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String pathAndFilename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				final long maxAgeInMillisecs = intent.getLongExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// Fails at once with ERROR_LOADING; a null name means the error broadcast carries
				// no FILENAME extra.
				if (pathAndFilename == null || "".equals(pathAndFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathAndFilename, null);
					return;
				}
				
				playlist = loadPlaylist(pathAndFilename, maxAgeInMillisecs);
				
				// Cancellation is checked only after loadPlaylist returns, so a cancel that
				// arrives during the load turns even a loaded playlist into CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pathAndFilename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast is sent, so a receiver
						// can fetch it with getCurrentPlaylist and match it by the PLAYLIST_ID
						// extra.
						setCurrentPlaylist(playlist);
						playlistLoadedIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", pathAndFilename);
						playlistLoadedIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
					return;
				}
				final Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING. If open failed without throwing, it
				// carries ERROR_LOADING.
				playlistNotLoadedIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", status.name());
				playlistNotLoadedIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", pathAndFilename);

				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				return;
			}

			// Replaces the current playlist with one built from four parallel string-array
			// resources, keeping the original id, name and source.
			if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist origPlaylist = Radio113780_PlaylistManager.getCurrentPlaylist();
				if (origPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String origPlaylistId = origPlaylist.id;

				// All four ids must be supplied: a missing extra reads as 0, which is not a valid
				// resource id, so getStringArray throws instead of returning an empty array.
				final int placesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveAsPlaylistFilename = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME");
				// Needs both the flag and a filename that is not empty; a null filename passes
				// this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveAsPlaylistFilename) && intent.getBooleanExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				else if (origPlaylist != null && (resources = getResources()) != null && (playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name)) != null)
				{
					final String[] places = resources.getStringArray(placesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Carry the original playlist's attributes over to the expanded one
					playlistExpander.source = origPlaylist.source;
					playlist = playlistExpander.addTracks(places, titles, descriptions, trackTypes).build();
				}
				else
					playlist = null;

				// A cancel during addTracks or build is visible only on the builder, so it is
				// checked before the result is used.
				if (playlistExpander != null)
				{
					if (playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the original playlist, before the expanded one
					// replaces it as current.
					AudioService.onPlaylistExpanded(origPlaylist);
					
					if (playlist != null)
					{
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio113780_PlaylistManager.setCurrentPlaylist(playlist);
						playlistExpandedIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					// Runs on the same worker thread after the expanded broadcast, so the status
					// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, saveAsPlaylistFilename);
						
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}

			// Saves whatever playlist is current; if there is none, savePlaylist fails with
			// ERROR_SAVING.
			if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist origPlaylist = Radio113780_PlaylistManager.getCurrentPlaylist();
				savePlaylist(origPlaylist, intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME"));
				return;
			}
			
			if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread when the intent arrives, while the worker may still be
			// busy, which is what lets a CANCEL reach a running load or expand; the intent is
			// still queued by super and later does nothing in onHandleIntent.
			if ("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the file only if its timestamp lies within maxAgeInMillisecs of a time taken before
	 * opening; a max age of 0 or less accepts any age. Example: a max age of 86400000 and a file
	 * stamped 90000000 ms ago give STALE and null, and so does a timestamp in the future. A
	 * playlist is returned only on the FRESH path; a cancelled open leaves the status at LOADING
	 * for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String pathAndFilename, long maxAgeInMillisecs)
    {
		// Stored in the field rather than a local so a cancel from the main thread can reach it
		// during open.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return null;

		Playlist playlist = null;
		try
		{
			final long nowInMillisecs = System.currentTimeMillis();
			playlistFile.open(this, pathAndFilename);

			if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
			{
				final long fileAgeInMillisecs = nowInMillisecs - playlistFile.timestamp;
				if (maxAgeInMillisecs > 0 && (fileAgeInMillisecs < 0L || fileAgeInMillisecs > maxAgeInMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    catch (FileNotFoundException fileNotFoundEx)
	    {
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e)
	    {
	      	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
	    }
		return playlist;
    }


	/**
	 * Returns the status last committed by any instance, or UNKNOWN if none was stored; valueOf
	 * throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPerfs = context.getSharedPreferences("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPerfs != null && sharedPerfs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPerfs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Keeps the field and the stored copy in step; the field feeds broadcastError and onDestroy,
	 * the stored copy feeds the static helpers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
    {
		final SharedPreferences sharedPerfs = getSharedPreferences("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPerfs != null)
		{
			final SharedPreferences.Editor sharedEditor = sharedPerfs.edit();
			if (sharedEditor != null)
			{
				sharedEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				sharedEditor.commit();
			}
		}
    }

	/**
	 * A null playlist or an empty filename gives ERROR_SAVING with an error broadcast, and so does
	 * an IOException from write, after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String pathAndFilename)
	{
		if (playlist == null || pathAndFilename == null || "".equals(pathAndFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathAndFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the load's loader in the field; onDestroy leaves it alone while the status is
		// SAVING, but a CANCEL still marks it.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;

		try
		{
			playlistFile.write(this, pathAndFilename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(pathAndFilename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathAndFilename, null);
	}

	/**
	 * Receivers tell the failure apart only by the STATUS extra; FILENAME and PLAYLIST_ID are
	 * added only when they are not null.
	 */
	private void broadcastError(String pathAndFilename, String playlistdId)
	{
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", this.status.name());
		if (pathAndFilename != null)
			playlistErrorIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", pathAndFilename);
		if (playlistdId != null)
			playlistErrorIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlistdId);

		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	private void broadcastPlaylistSaved(String pathAndFilename)
	{
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", pathAndFilename);

		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * These helpers read the stored status, which keeps its last value, such as EXPANDING, until a
	 * later request changes it.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Prefix of the action and broadcast strings; the extra keys use a shorter prefix without
	 * Radio113780.
	 */
	public static String getActionPrefix()
	{
		return "com.LorbeTix.MusicSince50.Radio113780.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Static, so it outlives the service instance; load and expand set it from the worker thread,
	 * while expand, save and other callers read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
