/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to local broadcast receivers. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, expansion builds a larger Playlist from four
 * string-array resources, and saving goes through savePlaylist. Each status change is recorded
 * both in the status field and in shared preferences, so the static isLoading, isExpanding and
 * isSaving queries can read it without a service instance. The current playlist lives in a static
 * field that the loaded and expanded broadcasts replace before they are sent. Cancel requests are
 * handled in onStartCommand, which flags the loader or builder in progress.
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

public class Radio242009_PlaylistManager extends IntentService
{
/**
 * Shared by all instances and by callers in the same process, so it outlives the service; it
 * changes only through setLoadedPlaylist, which the loaded and expanded broadcasts call.
 */
private static Playlist loadedPlaylist;
/**
 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
 * volatile; once set it stays set for this instance.
 */
private volatile boolean cancelled;
private LocalBroadcastManager localBroadcastManager;
/**
 * Holds the loader or writer most recently created by loadPlaylist or savePlaylist; onStartCommand
 * and onDestroy reach it through this field from another thread.
 */
private volatile Playlist.PlaylistFile playlistFile;
private volatile Playlist.PlaylistBuilder playlistExpander;
/**
 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
 * broadcast send its name as an extra.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Builds a LOAD intent aimed at this service explicitly. A max age of 0 turns the age check in
 * loadPlaylist off, so a file of any age is read; without the extra, onHandleIntent would fall
 * back to one day.
 */
static Intent createLoadIntent( final Context packageContext,  final String filename )
	{
	Intent result = new Intent( Radio242009_PlaylistManager.PlaylistManagerActions.ACTION_LOAD, null,
								packageContext, Radio242009_PlaylistManager.class );
	result.putExtra( PlaylistManagerExtras.EXTRA_FILENAME, filename);
	result.putExtra( PlaylistManagerExtras.EXTRA_MAX_AGE_MILLISECS, 0L );

	return( result );
	}

/**
 * Reads the status persisted by setStatus so callers holding no service instance can see it,
 * giving UNKNOWN when the preferences are unavailable or STATUS was never written.
 */
static PlaylistStatus readStatus( final ContextWrapper context )
	{
	PlaylistStatus result = PlaylistStatus.UNKNOWN;

	final SharedPreferences preferences = context.getSharedPreferences(
		PlaylistManagerPreferences.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
	if( (preferences != null) && preferences.contains( "STATUS" ) )
		{
		final String stringPreference = preferences.getString( "STATUS",
												   			   PlaylistStatus.UNKNOWN.name() );
		result = PlaylistStatus.valueOf( stringPreference );
		}

	return( result );
	}

public Radio242009_PlaylistManager()
	{
	super( "Radio242009_PlaylistManager" );
	}

static Playlist getLoadedPlaylist()
	{
	return( loadedPlaylist );
	}

static boolean isExpanding( final ContextWrapper context )
	{
	return( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

static boolean isLoading( final ContextWrapper context )
	{
	PlaylistStatus status = readStatus( context );
	return( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

/**
 * Both isLoading and isSaving report true during EXPANDING; an expansion can end in a save when
 * EXTRA_SAVE_AFTER_EXPANDING is set.
 */
static boolean isSaving( final ContextWrapper context )
	{
	PlaylistStatus status = readStatus( context );
	return( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

@Override public void onCreate()
	{
	super.onCreate();

	this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}

@Override public void onDestroy()
	{
	// A load still pending or running is marked cancelled, but not while the status is SAVING,
	// because playlistFile then holds the writer from savePlaylist and that writer is not marked.
	if( (this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) &&
		(this.playlistFile.isPending() || this.playlistFile.isRunning()) )
		{
		this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

	if( (this.playlistExpander != null) &&
		(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) )
									{this.playlistExpander.cancel();}

	super.onDestroy();
	}

/**
 * Runs on the IntentService worker thread, one intent at a time, so a later LOAD, EXPAND or SAVE
 * waits until the current one returns.
 */
@Override protected void onHandleIntent( final Intent intent )
	{
	if( intent != null )
		{
		final String action = intent.getAction();
		if( PlaylistManagerActions.ACTION_LOAD.equals( action ) )
			{
			this.setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( PlaylistManagerExtras.EXTRA_FILENAME );
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the extra is absent;
			// createLoadIntent always supplies 0.
			final long maxAgeMilliseconds = intent.getLongExtra( PlaylistManagerExtras.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
			if( (filename != null) && !"".equals( filename ) )
				{
				Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );
				// Cancellation is checked after loadPlaylist returns, so a cancel arriving
				// mid-load replaces whatever status loadPlaylist set with CANCELLED_LOADING and
				// the result is not broadcast.
				if( this.cancelled ||
					((this.playlistFile != null) && this.playlistFile.isCancelled()) ||
					((this.playlistExpander != null) && this.playlistExpander.isCancelled()) )
					{
					this.setStatus( PlaylistStatus.CANCELLED_LOADING );
					this.broadcastError( filename, null );
					}
				else
					{
					if( playlist != null )
						{
						// The status stays FRESH from loadPlaylist; broadcastLoaded also makes
						// this the shared loaded playlist.
						broadcastLoaded( playlist, filename );
						}
					else
						{
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction( PlaylistManagerActions.ACTION_PLAYLIST_NOT_LOADED ); 
						loadFailedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is whatever loadPlaylist() left: NOT_FOUND, STALE or
						// ERROR_LOADING, which is also set if the reader reported failure
						// without throwing.
						loadFailedIntent.putExtra( PlaylistManagerExtras.EXTRA_STATUS,
							this.status.name() );
						loadFailedIntent.putExtra( PlaylistManagerExtras.EXTRA_FILENAME, filename );
						this.localBroadcastManager.sendBroadcast( loadFailedIntent );
						}
					}
				}
			else // The supplied file name is "invalid".
				{
				this.setStatus( PlaylistStatus.ERROR_LOADING );
				this.broadcastError( filename, null );
				}
			}
		else if( PlaylistManagerActions.ACTION_EXPAND.equals( action ) )
			{
			this.setStatus( PlaylistStatus.EXPANDING );
			// Expansion works on the shared playlist, so it must have been set earlier through a
			// successful load, an expansion or setLoadedPlaylist.
			Playlist inputPlaylist = getLoadedPlaylist();
			if( inputPlaylist != null )
				{
				String inputPlaylistId = inputPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each resource ID defaults to 0 when its extra is absent.
				int filesResId = intent.getIntExtra( PlaylistManagerExtras.EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( PlaylistManagerExtras.EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( PlaylistManagerExtras.EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( PlaylistManagerExtras.EXTRA_TRACK_TYPES_RES_ID, 0 );
				String filename = intent.getStringExtra( PlaylistManagerExtras.EXTRA_FILENAME );
				// A null filename is not equal to the empty string, so with the flag set this
				// still yields true; savePlaylist then rejects the null name with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra(
								   PlaylistManagerExtras.EXTRA_SAVE_AFTER_EXPANDING, false );
				if( this.cancelled ) // Cancelled before we actually started expanding
					{
					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					this.broadcastError( null, inputPlaylist.id );
					return;
					}
				else if( inputPlaylist != null )
					{
					Resources playlistResources = this.getResources();
					if( playlistResources != null )
						{
						// The builder is stored in the field before tracks are added, so
						// onStartCommand or onDestroy can cancel it while addTracks runs.
						this.playlistExpander = new Playlist.PlaylistBuilder( inputPlaylist.id,
							inputPlaylist.name );
						if( this.playlistExpander != null )
							{
							String[] filesArray = playlistResources.getStringArray( filesResId );
							String[] titlesArray = playlistResources.getStringArray( titlesResId );
							String[] descriptionsArray = playlistResources.getStringArray(
															   				descriptionsResId );
							String[] trackTypesArray = playlistResources.getStringArray( trackTypesResId );
							expandedPlaylist = this.playlistExpander.addTracks(
									filesArray, titlesArray, descriptionsArray,
									trackTypesArray ).build();
							}
						}
					}
				// A cancelled builder overrides any playlist it returned: the expanded result is
				// dropped and only CANCELLED_EXPANDING is reported.
				if( (this.playlistExpander != null) && this.playlistExpander.isCancelled() )
					{
					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					this.broadcastError( null, inputPlaylistId );
					}
				else
					{
					if( expandedPlaylist != null )
						{
						// EXPANDED is set before the broadcast, and broadcastExpanded replaces the
						// shared playlist, so a later SAVE intent writes the expanded one.
						this.setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( inputPlaylist );
						if( expandedPlaylist != null ) {this.broadcastExpanded( expandedPlaylist );}

						if( saveAfterExpanding )
							{
							this.savePlaylist( expandedPlaylist, filename );
							}
						}
					else // We failed to expand the playlist, and no exception was thrown.
						{
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, inputPlaylistId );
						}
					}
				}
			else
				{
				// No playlist is loaded, so the error carries neither a filename nor an ID.
				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
				this.broadcastError( null, null );
				}
			}
		else if( PlaylistManagerActions.ACTION_SAVE.equals( action ) )
			{
			this.setStatus( PlaylistStatus.SAVING );
			final String filename = intent.getStringExtra( PlaylistManagerExtras.EXTRA_FILENAME );
			// Saves whatever the shared field holds; if nothing is loaded, savePlaylist reports
			// ERROR_SAVING.
			this.savePlaylist( getLoadedPlaylist(), filename );
			}
		else if( PlaylistManagerActions.ACTION_CANCEL.equals( action ) )
			{
			// ACTION_CANCEL is handled in onStartCommand() (below); nothing
			// more is done here.
			}
		}
	}

/**
 * Opens the file and reads it only if its timestamp is within maxAgeMilliseconds of now. Returns
 * null for cancelled, failed, stale or missing files, each with its own status, except
 * cancellation, which leaves LOADING for onHandleIntent to replace.
 */
private Playlist loadPlaylist( final String filename, final long maxAgeMilliseconds )
	{
	Playlist result = null;
	this.playlistFile = new Playlist.PlaylistFile();
	if( this.playlistFile != null )
		{
		try
			{
			long now = System.currentTimeMillis();
			this.playlistFile.open( this, filename );
			if( this.playlistFile.isCancelled() || this.playlistFile.hasFailed() ) {if( this.playlistFile.hasFailed() ) {this.setStatus( PlaylistStatus.ERROR_LOADING );}} // The load was cancelled or did not complete.
			else
				{
				// Example: a file stamped 2 hours ago gives 7,200,000 ms, within the one-day
				// default of 86,400,000, so it is read and marked FRESH; at 30 hours it is STALE.
				// A timestamp in the future gives a negative age, which is STALE unless the check
				// is off.
				long ageMilliseconds = now - this.playlistFile.timestamp;
				if( (maxAgeMilliseconds <= 0) || 
					((ageMilliseconds >= 0) && 
					 (ageMilliseconds <= maxAgeMilliseconds)) )
					{
					result = this.playlistFile.read( this );
					this.setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( result );
					}
				else this.setStatus( PlaylistStatus.STALE );
				}
			}
		catch( FileNotFoundException fileNotFound )
			{
			// Caught before IOException, of which it is a subclass, so a missing file gets
			// NOT_FOUND rather than ERROR_LOADING.
			result = null;
			this.setStatus( PlaylistStatus.NOT_FOUND );
			}
		catch( IOException exception )
			{
			result = null;
			exception.printStackTrace();
			this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
	return( result );
	}

/**
 * Runs on the main thread as each intent is delivered, before it is queued for onHandleIntent, so
 * a CANCEL reaches the loader or builder the worker is busy with instead of waiting behind it.
 */
@Override public int onStartCommand( final Intent intent, final int flags, final int startID )
	{
	if( (intent != null) &&
		PlaylistManagerActions.ACTION_CANCEL.equals( intent.getAction() ) )
		{
		this.cancelled = true;

		if( this.playlistFile != null )
			{
			this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		if( this.playlistExpander != null ) {this.playlistExpander.cancel();}
		// Stopping the service ends in onDestroy, which again cancels any loader or builder still
		// pending or running.
		this.stopSelf();
		}

	// Every intent, CANCEL included, is still passed to the superclass and so queued;
	// onHandleIntent does nothing for CANCEL.
	return( super.onStartCommand( intent, flags, startID ) );
	}

/**
 * The constants in PlaylistManagerActions are built from this prefix when that class is
 * initialised.
 */
public static String getActionPrefix()
	{
	return( "com.LorbeTix.MusicSince50.Radio242009" +
			".PlaylistManager." );
	}

static void setLoadedPlaylist( final Playlist playlist )
	{
	loadedPlaylist = playlist;
	}

private void savePlaylist( final Playlist playlist,
	final String filename )
	{
	// A null playlist or a null or empty name gets ERROR_SAVING and an error broadcast naming the
	// file.
	if( (playlist != null) && (filename != null) && !"".equals( filename ) )
		{
		this.setStatus( PlaylistStatus.SAVING );

		// Replaces the field that may hold the loader; with the status already SAVING, onDestroy
		// leaves this writer unmarked.
		this.playlistFile = new Playlist.PlaylistFile( playlist );
		if( this.playlistFile != null )
			{
			try
				{
				this.playlistFile.write( this, filename );
				this.setStatus( PlaylistStatus.SAVED );
				this.broadcastSaved( filename );
				}
			catch( IOException exception )
				{
				exception.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_SAVING );
				this.broadcastError( filename, null );
				}
			}
		}
	else
		{
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
		}
	}

private void broadcastLoaded( final Playlist playlist, final String filename )
	{
	if( playlist != null )
		{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction( PlaylistManagerActions.ACTION_PLAYLIST_LOADED );
		loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The shared field is set before sendBroadcast, so receivers that call getLoadedPlaylist
		// get this playlist.
		setLoadedPlaylist( playlist );
		loadedIntent.putExtra( PlaylistManagerExtras.EXTRA_FILENAME, filename );
		loadedIntent.putExtra( PlaylistManagerExtras.EXTRA_PLAYLIST_ID, playlist.id );
		this.localBroadcastManager.sendBroadcast( loadedIntent );
		}
	}

private void broadcastExpanded( final Playlist playlist )
	{
	if( playlist != null )
		{
		Intent expandedIntent = new Intent();
		expandedIntent.setAction( PlaylistManagerActions.ACTION_PLAYLIST_EXPANDED );
		expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		setLoadedPlaylist( playlist );
		expandedIntent.putExtra( PlaylistManagerExtras.EXTRA_PLAYLIST_ID, playlist.id );
		this.localBroadcastManager.sendBroadcast( expandedIntent );
		}
	}

private void broadcastSaved( final String filename )
	{
	Intent savedIntent = new Intent();
	savedIntent.setAction( PlaylistManagerActions.ACTION_PLAYLIST_SAVED ); 
	savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
	savedIntent.putExtra( PlaylistManagerExtras.EXTRA_FILENAME, filename );
	this.localBroadcastManager.sendBroadcast( savedIntent );
	}

private void broadcastError( final String filename,
	final String playlistId )
	{
	Intent errorIntent = new Intent();
	errorIntent.setAction( PlaylistManagerActions.ACTION_ERROR ); 
	errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
	// Callers must set the status first, because its name is read here and sent as the error
	// reason.
	errorIntent.putExtra( PlaylistManagerExtras.EXTRA_STATUS,
		this.status.name() );
	if( filename != null )
		{
		errorIntent.putExtra( PlaylistManagerExtras.EXTRA_FILENAME, filename);
		}
	if( playlistId != null )
		{
		errorIntent.putExtra( PlaylistManagerExtras.EXTRA_PLAYLIST_ID, playlistId );
		}
	this.localBroadcastManager.sendBroadcast( errorIntent );
	}

private void putPreference(final String key, final PlaylistStatus value)
	{
	SharedPreferences preferences = this.getSharedPreferences(
		PlaylistManagerPreferences.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );
	if( preferences != null )
		{
		SharedPreferences.Editor editor = preferences.edit();
		if( editor != null )
			{
			editor.putString( key, value.name() );
			// commit writes synchronously, so the new status is stored before the worker moves on
			// and readStatus in other components can see it.
			editor.commit();
			}
		}
	}

/**
 * Keeps the field and the persisted copy in step; every status change in this class goes through
 * here.
 */
private void setStatus(final PlaylistStatus status)
	{
	this.status = status;
	putPreference( "STATUS", status );
	}

static class PlaylistManagerPreferences
	{
	static final String SHARED_PREFERENCES_FILE_NAME =
		"com.LorbeTix.MusicSince50.Radio242009.PlaylistManager";
	}

static class PlaylistManagerActions
	{
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; // To cancel a pending or an ongoing load or expansion
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR"; // Broadcast only
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; // To expand the currently-loaded playlist.
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; // To load the specified playlist into memory.
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; // Broadcast only
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; // Broadcast only
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; // Broadcast only
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; // Broadcast only
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; // To save the loaded playlist to the specified file.
	}

/**
 * Extra keys are fixed strings, not built from getActionPrefix, so changing the prefix leaves them
 * as they are.
 */
static class PlaylistManagerExtras
	{
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}

}
