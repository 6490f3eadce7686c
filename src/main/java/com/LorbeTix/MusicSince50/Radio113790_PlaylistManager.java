/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * keeps it only if it is young enough. EXPAND rebuilds the current playlist from four string-array
 * resources and can save it afterwards, and SAVE writes the current playlist. Every state change
 * goes through setStatus, which stores the status in a field and in SharedPreferences, so the
 * static helpers can query it from other components. Results go out as local broadcasts. The
 * playlist lives in a static field that LOAD fills and EXPAND and SAVE read, so both need an
 * earlier successful load or expand.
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

public class Radio113790_PlaylistManager extends IntentService 
{
	private LocalBroadcastManager broadcastManager;
	private static final String PREF_FILENAME = "com.LorbeTix.MusicSince50.Radio113790.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.LorbeTix.MusicSince50.PlaylistManager.";
	/**
	 * Returns PREF_FILENAME plus a dot, so ACTION_LOAD becomes
	 * "com.LorbeTix.MusicSince50.Radio113790.PlaylistManager.action.LOAD". PREF_FILENAME is a
	 * compile-time constant, so it is already set when the static initializers below call this.
	 */
	public static String getPrefix()
	{
		return PREF_FILENAME + ".";
	}
	
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Extras use a prefix without the station id
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Only a CANCEL in onStartCommand sets this, and nothing clears it, so any later intent this
	 * instance handles also takes its cancelled path. It is volatile because the main thread
	 * writes it and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	/**
	 * Kept as fields so that onStartCommand and onDestroy, on the main thread, can cancel work
	 * running on the worker thread; savePlaylist also puts its writer in loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio113790_PlaylistManager()
	{
		super("Radio113790_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, so the saved file is accepted at any age; without
	 * this extra, onHandleIntent would apply its 86400000 ms default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio113790_PlaylistManager.ACTION_LOAD, null, context, Radio113790_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// A max age of zero or less accepts a saved playlist of any age
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try
			{
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open returns null without touching the status, which stays as the
				// caller set it (LOADING). A failed open sets ERROR_LOADING and returns null.
				if (loader.isCancelled()) {return result;}
				if (loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING); return result;}
				// Example: a file stamped one hour ago has age 3600000, so with the 86400000
				// default it is read and marked FRESH, while a max age of 1800000 marks it STALE
				// and returns null. A timestamp later than now gives a negative age, which counts
				// as STALE unless maxAgeMillis is zero or less.
				final long age = now - loader.timestamp;
				if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
				{
					// The status becomes FRESH only after read returns, so an IOException from
					// read skips FRESH and the catch below sets ERROR_LOADING.
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
				return result;
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}
	
	/**
	 * Reads the value that setStatus stored, so any component with a Context can query it, and a
	 * missing key gives UNKNOWN. Stored values come from name(); text that is not a PlaylistStatus
	 * name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Otherwise the writer goes into loader, and onDestroy leaves loader alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the field first, because broadcastError reads it, then stores the preference with
	 * commit(), which writes synchronously, so readStatus elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPreference(PREF_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must set the failure status before calling this;
	 * filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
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
		// A load, or an expansion, that is still pending or running is cancelled when the service
		// is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent == null) {return;}
		action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation beats success: a playlist that was read before a CANCEL arrived is
			// dropped. An expander left from an earlier EXPAND in this instance also counts if it
			// was cancelled.
			if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when open was cancelled.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			String playlistId = null;
			boolean shouldSave = false;
			Playlist toExpand = getCurrentPlaylist();
			if (toExpand != null)
			{
				playlistId = toExpand.id;
				// Each resource id extra defaults to 0, which is no valid resource id, so
				// getStringArray throws Resources.NotFoundException if an extra is missing.
				final int filesResID = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0
				);
				final int titlesResID = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// !"".equals(filename) is true for a null filename, so a request with the save
				// flag and no filename still reaches savePlaylist and ends as ERROR_SAVING.
				shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				}
				else if (toExpand != null)
				{
					Resources r = getResources();
					if (r != null)
					{
						expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
						if (expander != null)
						{
							final String[] files = r.getStringArray(filesResID);
							final String[] titles = r.getStringArray(titlesResID);
							final String[] descriptions = r.getStringArray(descriptionsResID);
							final String[] trackTypes = r.getStringArray(trackTypesResID);
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// This sees a CANCEL that reached the builder during addTracks or build, and any
			// playlist that was built is then dropped.
			if ((expander != null) && expander.isCancelled() )
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(toExpand);
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so listeners get the expanded
				// playlist before SAVED or an error broadcast arrives.
				if (shouldSave)
				{
					savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL here can
		// flag work that onHandleIntent is already doing; stopSelf then leads to onDestroy.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
