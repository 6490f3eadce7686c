/*
 * Runs playlist work for the app on a background queue: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static is* helpers can report
 * progress without a service instance. Results go out as local broadcasts carrying the file name,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE then work from. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, while other work runs in onHandleIntent.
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

public class Radio113802_PlaylistManager extends IntentService
{

	/**
	 * Every ACTION_ string below starts with this prefix, so getActionPrefix lets receivers match
	 * them; the EXTRA_ keys use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager."; //$NON-NLS-1$

	private static final String ACTION_LOAD = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

	private static final String ACTION_PLAYLIST_LOADED = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_EXPANDED = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_SAVED = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	private static final String ACTION_ERROR = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

	private static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	private static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	private static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	private static final String PREFS_FILENAME = "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager"; //$NON-NLS-1$
	private static final String PREFS_KEY_STATUS = "STATUS"; //$NON-NLS-1$

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; change it through setStatus so the stored
	 * copy stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand, then checked after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; a successful load or expand replaces it,
	 * and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds whichever file object is active, the one being read or the one being written, so a
	 * cancel from the main thread can mark its state.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;


	public Radio113802_PlaylistManager()
	{
		super("Radio113802_PlaylistManager");
	}

	/**
	* Creates an intent that makes this service load the given playlist file.
	*/
	static Intent createLoadIntent(final Context context, 
		final String playlistFile)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio113802_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A zero max age turns off the staleness check in loadPlaylist, which compares ages only
		// when the limit is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the list only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null with a status set (STALE, NOT_FOUND, ERROR_LOADING) or
	 * LOADING left as it was.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
	{
		Playlist list = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				long startMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				// The file is read only when the loader is neither cancelled nor failed after open.
				// Otherwise null is returned: a failed file sets ERROR_LOADING, a cancelled one leaves
				// LOADING.
				if (!loader.isCancelled())
				{
					if (!loader.hasFailed())
					{
						// Example: start 10,000 and timestamp 4,000 give age 6,000, which is stale
						// under a 5,000 limit; a timestamp later than the start gives a negative
						// age, which also counts as stale.
						long ageMillis = startMillis - loader.timestamp;
						if (maxAgeMillis > 0L &&
							(ageMillis < 0L || ageMillis > maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
							list = null;
						}
						else
						{
							list = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told here, before onHandleIntent checks for
							// cancellation and sends its own broadcast.
							AudioService.onPlaylistLoaded(list);
						}
					}
					else if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException notFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				list = null;
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				list = null;
			}
		}
		return list;
	}

	/**
	 * Reads the persisted status and falls back to UNKNOWN when none is stored; a stored name that
	 * matches no enum constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
			PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(
				prefs.getString(PREFS_KEY_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist list)
	{
		currentPlaylist = list;
	}

	/**
	 * Rejects a null list or a null or empty name with ERROR_SAVING; otherwise it moves through
	 * SAVING to SAVED, or to ERROR_SAVING if the write throws, and broadcasts the result either
	 * way.
	 */
	private void savePlaylist(final Playlist list, final String fileName)
	{
		if (list == null || fileName == null || "".equals(fileName))
		{
			// can't save it.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so setStatus has to run first for the
			// broadcast to carry ERROR_SAVING.
			broadcastError(fileName, null);
			return;
		}

		// now we're saving it.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(list);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException ioEx)
		{
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Both copies must change together: the field feeds the broadcasts, and the preference feeds
	 * readStatus and the static is* helpers.
	 */
	private void setStatus(final PlaylistStatus stat)
	{
		status = stat;
		writeStatus(PREFS_KEY_STATUS, stat);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(msg);
	}

	private void writeStatus(final String key,
		final PlaylistStatus stat)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, stat.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs or broadcasts.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the current field; the file name and playlist id are added
	 * only when not null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent msg = new Intent();
		msg.setAction(ACTION_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			msg.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(msg);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This helper and the two after it go through readStatus, so they report the last stored
	 * status from any ContextWrapper, even when no service is running.
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status ==  PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so intents can be handled only after onCreate
		// has run.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader wraps the list being written, so it is not marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			// try to stop loading:
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isPending()))
		{
			// try to stop expanding or saving:
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	* @param intent the Intent supplied to startService(Intent).
	*/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on one worker thread, one intent at a time; each branch sets a
		// status first and ends by returning.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// load the playlist from a file on disk.

				setStatus(PlaylistStatus.LOADING);
				final String fileName = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = 
					intent.getLongExtra
						(EXTRA_MAX_AGE_MILLISECS, 24 * 60L * 60L * 1000L);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist list = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a list that did load is still
					// reported as CANCELLED_LOADING if any cancel flag was set.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						// loading was cancelled:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (list != null)
					{
						// playlist is loaded:
						if (list != null)
						{
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on this success path; failures
							// leave the earlier one in place.
							currentPlaylist = list;
							msg.putExtra(EXTRA_FILENAME, fileName);
							msg.putExtra(EXTRA_PLAYLIST_ID, list.id);
							localBroadcastManager.sendBroadcast(msg);
						}
					}
					else
					{
						// playlist could not be loaded:
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why loading gave no list, for example
						// STALE or NOT_FOUND.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(msg);
					}
				}
				else
				{
					// file name invalid, can't load:
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

				return;
			}

			// EXPAND works on the playlist already held in currentPlaylist, builds a new one from
			// four parallel string arrays, and may save it after.
			if (ACTION_EXPAND.equals(action))
			{
				// assume current playlist is already loaded and just expand it.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist condensed = currentPlaylist;
				boolean saveAfterExpanding = false;

				if (condensed != null)
				{
					String condensedId = condensed.id;

					// Each of the four ids must name a string-array resource, because they are
					// passed straight to getStringArray; the 0 default names none.
					int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be true and a name that is not empty; a null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(outputFileName) && 
						intent.getBooleanExtra
							(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;

					// A cancel that arrived before building stops here without touching the
					// resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, condensed.id);
						expanded = null;
						return;
					}
					else
					{
						if (condensed != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistBuilder(condensed.id, condensed.name);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = 
										resources.getStringArray(descriptionsResId);
									String[] trackTypes = 
										resources.getStringArray(trackTypesResId);


									expanded = expander.addTracks(files, titles, descriptions, 
										trackTypes).build();
								}
							}
						}
					}

					// A cancel seen by the builder after build() wins over any playlist it
					// returned.
					if (expander != null && expander.isCancelled())
					{
						// expansion was cancelled:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, condensedId);
						return;
					}

					if (expanded != null)
					{
						// expanded the playlist:
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(condensed);
						if (expanded != null)
						{
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(msg);
						}

						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before any save result.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, outputFileName);
						}
					}
					else
					{
						// couldn't expand the playlist:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, condensedId);
					}

					return;
				}

				// nothing to expand:
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			if (ACTION_SAVE.equals(action))
			{
				// save current playlist
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist list = currentPlaylist;
				// savePlaylist sets SAVING again and handles a null list or a null file name
				// itself.
				savePlaylist(list, fileName);

				return;
			}

			// CANCEL intents still reach this queue because onStartCommand passes them on to
			// super; all the work was already done there.
			if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running loader
	 * or builder at once instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// try to stop loading:
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					// try to stop expanding or saving:
					expander.cancel();
				}
				// stopSelf with no id stops the service no matter what is still queued, and
				// onDestroy then runs.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
