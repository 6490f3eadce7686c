/*
 * Runs playlist load, expand and save requests as an IntentService, so queued intents are handled
 * one at a time on a worker thread. CANCEL is acted on in onStartCommand instead, which sees it
 * while another request is still running. Each step's status goes into a field and into shared
 * preferences, so the static readStatus helpers can query it without a service instance. Results
 * go out as local broadcasts. The static currentPlaylist links the steps: a load or expansion
 * replaces it, and expand and save read it.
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

public class Radio242010_PlaylistManager extends IntentService
{
	/**
	 * Prefix for broadcast intent actions
	 */
	private final static String ACTION_PREFIX = "com.LorbeTix.MusicSince50.Radio242010";
	/**
	 * Static, so it outlives service instances; set through setCurrentPlaylist or after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; the same holds for expander.
	 */
	private volatile Playlist.PlaylistFile file;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand; the handlers check it after or before their long
	 * work.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Radio242010_PlaylistManager()
	{
		super( "Radio242010_PlaylistManager" );
	}

	/**
	 * Reads the saved state
	 * 
	 * @param contextWrapper
	 *            the context whose shared preferences hold the saved item
	 * @return the PlaylistStatus value found
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preferences name and key as writeStatus; without a stored value the result stays
		// UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences( "com.LorbeTix.MusicSince50.Radio242010.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
		{
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return result;
	}

	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		// EXPANDING counts as busy for both loading and saving, as isBusySaving also shows.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent( Context context, String filename )
	{
		Intent result = new Intent( getActionPrefix() + "action.LOAD", null, context, Radio242010_PlaylistManager.class );
		result.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// read.
		result.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone; only a pending or running load file is marked
		// cancelled.
		if ( status != PlaylistStatus.SAVING && file != null && ( file.isPending() || file.isRunning() ) )
		{
			file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME" );
				// Without the extra the limit is 86400000 ms, one day.
				long maxAge = intent.getLongExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				if ( filename != null && !"".equals( filename ) )
				{
					Playlist result = loadPlaylist( filename, maxAge );
					// Checked after loading returns, because a CANCEL can arrive at any point
					// during it.
					if ( cancelled || ( file != null && file.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						if ( result != null )
						{
							sendPlaylistIntent( filename, result );
						}
						else
						{
							// Not cancelled but no playlist: status is STALE, NOT_FOUND or
							// ERROR_LOADING, and it goes in the STATUS extra so receivers can tell
							// which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", this.status.name() );
							broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename );
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = currentPlaylist;
				if ( playlist != null )
				{
					// Captured before expanding so error broadcasts name the playlist the request
					// concerned.
					String unexpandedPlaylistId = playlist.id;
					Playlist result = null;
					// All four ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id that names no resource.
					int filesResId = intent.getIntExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME" );
					// A null filename still passes this test, e.g. null with the flag true gives
					// true; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					// A CANCEL that arrived before this point stops the request before any
					// resources are read.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if ( expander != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );

								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
								Playlist.PlaylistBuilder pb = expander;
								pb.source = playlist.source;
								pb.folder = playlist.folder;

								result = pb.addTracks( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Catches a cancel that reached the builder during addTracks or build.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, unexpandedPlaylistId );
						return;
					}
					else
					{
						if ( result != null )
						{
							setStatus( PlaylistStatus.EXPANDED );
							// AudioService receives the playlist as it was before expanding;
							// currentPlaylist becomes the result only inside sendExpandedIntent.
							AudioService.onPlaylistExpanded( playlist );
							sendExpandedIntent( result );
							if ( saveAfterExpanding )
							{
								// Runs after the EXPANDED broadcast, so a save failure is reported
								// as a separate ERROR broadcast.
								savePlaylist( result, filename );
							}
						}
						else
						{
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, unexpandedPlaylistId );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				// Saves whatever currentPlaylist holds when this intent is finally handled, not
				// when it was sent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, filename );
			}
			else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so this reaches a
			// load or expansion already running. The CANCEL intent is still passed to super and
			// later handled as a no-op.
			if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
			{
				cancelled = true;
				if ( file != null )
				{
					file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING below.
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			file = new Playlist.PlaylistFile( playlist );
			if ( file == null )
			{
				return;
			}

			boolean saved = true;

			try
			{
				file.write( this, filename );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				saved = false;
			}

			if ( saved )
			{
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
				return;
			}
		}

		// Reached both for rejected input and after an IOException from write.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Writes the supplied status to the shared preferences, and sets it in the
	 * instance status
	 * 
	 * @param newStatus
	 *            the new PlaylistStatus to write
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		// The field is set first so broadcasts built afterwards carry the new status; commit then
		// writes it synchronously.
		status = newStatus;
		writeStatus( "STATUS", newStatus );
	}

	private void broadcastSaved( String filename )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist result = null;
		file = new Playlist.PlaylistFile();
		if ( file != null )
		{
			try
			{
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				file.open( this, filename );
				// A cancelled load returns null and leaves the status at LOADING; a failed one is an
				// ERROR_LOADING.
				if ( !file.isCancelled() && !file.hasFailed() )
				{
					// Example: now 100,000,000 and timestamp 10,000,000 give 90,000,000, above a
					// one-day limit of 86,400,000, so STALE. A timestamp later than now gives a
					// negative value, also STALE.
					long elapsed = now - file.timestamp;
					if ( maxAge > 0 )
					{
						if ( elapsed < 0 || elapsed > maxAge )
						{
							setStatus( PlaylistStatus.STALE );
							return result;
						}
					}

					result = file.read( this );
					setStatus( PlaylistStatus.FRESH );
					// AudioService is told only after the status is FRESH.
					AudioService.onPlaylistLoaded( result );
				}
				else if ( file.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	private void sendExpandedIntent( Playlist playlist )
	{
		if ( playlist != null )
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			// Replaces the shared playlist before receivers learn the new id.
			currentPlaylist = playlist;
			broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void sendPlaylistIntent( String filename, Playlist playlist )
	{
		if ( playlist != null )
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			currentPlaylist = playlist;
			broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename );
			broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Null arguments are left out of the intent, so receivers can tell a filename error from a
	 * playlist-id one.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS", this.status.name() );
		if ( filename != null )
		{
			broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			broadcastIntent.putExtra( "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus( String key, PlaylistStatus newStatus )
	{
		SharedPreferences prefs = getSharedPreferences( "com.LorbeTix.MusicSince50.Radio242010.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null )
			{
				prefsEditor.putString( key, newStatus.name() );
				prefsEditor.commit();
			}
		}
	}
}
