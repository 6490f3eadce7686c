/*
 * Shows a radio track list in a RecyclerView with play, pause and stop controls, and drives a
 * separately bound audio service that does the actual playback. The list comes from one of two
 * places. It is built directly from resource arrays, or it is loaded and expanded by a playlist
 * manager service, which reports back through local broadcasts that PlaylistManagerReceiver adopts
 * into the shared playlist field. Audio service broadcasts reach AudioServiceReceiver, which
 * updates the seek bar, the time text, the title and the play/pause buttons. onStart binds the
 * service and registers the receivers; onStop saves the list, unbinds and unregisters, so
 * broadcasts only reach this screen between those two calls. Context-menu choices set a track as a
 * ringtone, notification or alarm sound after permission checks, share it, show its info dialog,
 * or drive cache downloads.
 */
package com.LorbeTix.MusicSince50;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons. It also receives the adapter's
 * row clicks and row context-menu creation, which pass the row index; that index later comes back
 * as the menu item id.
 */
public class Radio242010 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles the cache service's per-item flags and states with the files actually present and
     * with what the audio service is playing. The Boolean result tells onPostExecute whether any
     * flag or status was written, so the list is redrawn only when needed. host must be assigned
     * before execute, because every branch reads through it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist, services and RecyclerView the task reads and updates.
         */
        Radio242010 host = null;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean workToBeDone = false;
            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // pass returns false.
            if (host.playlist == null || host.cacheService == null) {
                if (host.playlist != null) {
                    AudioCacheService service = host.cacheService;
                }

            } else {
                // Both rules are read once per pass, so a change in conditions during the
                // pass takes effect only on the next run.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (host.audioService != null) {
                    // When the service holds a different list, currentItem becomes
                    // AudioItem.empty(), so no item of this list matches as current in the loop
                    // below.
                    boolean playingThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = host.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Go through the items in the playlist and make
                    // sure the cache status of each is correct
                    int max = host.playlist.size();
                    // The cancellation check lets onStop end a pass between items; writes already
                    // made stay in place, and the partial result is still returned.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            // The item's URI is the key for every cache-service lookup and update
                            // in this iteration.
                            String itemKey = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (host.cacheService.hasItem(itemKey)) {
                                CacheItem cached = host.cacheService.getItem(itemKey);
                                // Because fileExists also requires mounted storage, every pinned
                                // item gets its flag cleared in a pass that runs while storage is
                                // unavailable.
                                if (cached.pinned) {
                                    // This item is pinned.  Make sure the file
                                    // still exists in the cache directory
                                    boolean fileExists = storageAvailable && host.hasCachedFile(cached.fileName);
                                    if (!fileExists) {
                                        host.cacheService.setItemFlag(itemKey, false); // should be in cache but isn't
                                        workToBeDone = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                	// This item is not pinned. Make sure the
                                	// file still exists in the cache directory
                                    boolean fileExists = storageAvailable && host.hasCachedFile(cached.fileName);
                                    if (fileExists) {
                                        // File has already been downloaded.
                                        host.cacheService.setItemFlag(itemKey, true); // cached and downloaded
                                    } else {
                                    	// Doesn't exist, or cache not allowed.
                                        host.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    // Set for every unpinned downloaded item, whether or not the
                                    // flag or status actually changed, so the list is refreshed
                                    // after any pass that met one.
                                    workToBeDone = true;
                                }

                                // Read from the CacheItem fetched at the start of this iteration,
                                // before the flag and status writes above.
                                CacheItem.CacheState oldState = cached.state;
                                // A queued item starts downloading only when the network rule
                                // allows it and the item is downloadable and not a live stream.
                                // This branch leaves workToBeDone untouched.
                                if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    // Item is no longer being played.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        host.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        workToBeDone = true;
                                    }
                                }
                            }

                            // Give preference to playing state
                            if (playingThisPlaylist && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    workToBeDone = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    workToBeDone = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Still try to make files consistent with cache.
                    int max = host.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (host.cacheService.hasItem(itemKey)) {
                                CacheItem cached = host.cacheService.getItem(itemKey);
                                if (cached.pinned) {
                                    // This item is pinned.  Make sure the file
                                    // still exists in the cache directory.
                                    boolean fileExists = storageAvailable && host.hasCachedFile(cached.fileName);
                                    // A pinned item whose file is missing loses its flag; one
                                    // whose file exists is skipped by the continue, so it does not
                                    // count as work.
                                    if (!fileExists) {
                                        host.cacheService.setItemFlag(itemKey, false); // should be in cache but isn't
                                    } else {
                                    	// File exists and is pinned. Leave it alone.
                                    	continue;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                	// This item is not pinned. Make sure the
                                	// file still exists in the cache directory.
                                    boolean fileExists = storageAvailable && host.hasCachedFile(cached.fileName);
                                    if (fileExists) {
                                        // File has already been downloaded.
                                        host.cacheService.setItemFlag(itemKey, true); // cached and downloaded
                                    } else {
                                    	// Doesn't exist, or cache not allowed.
                                        host.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                	// Item is neither pinned nor downloaded.
                                	continue;
                                }
                                // Reached only after a flag or status write, because both continue
                                // paths above skip this line.
                                workToBeDone = true;
                            }
                        }
                    }
                }
            }

            // The primitive boolean is boxed into the Object result that onPostExecute casts back
            // to Boolean.
            return workToBeDone;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
        	Boolean workDone = (Boolean) result;
            // Refreshes the adapter only for a completed pass that wrote something, and only when
            // the RecyclerView exists.
            if (!isCancelled() && workDone && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
	}

	/**
	 * Handles the audio service's local broadcasts that onStart registers: state change, position,
	 * now-playing text, track change and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Every broadcast is dropped unless the service's playlist is this screen's list, so
            // playback started from another list never moves these controls.
            boolean isPlaylistAction = isPlayingThisPlaylist();
            if (!isPlaylistAction) {
            	return;
            }
            
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // The state extra carries the enum constant's name. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button and
                    // starts the time blinking.
                    case Stopped:
                        // Looked up again here because onStop clears the cached reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        // Clears the title unless it already shows the no-track text, so that
                        // message stays visible. When statusText is null, nothing changes.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the service's now-playing text and switches to the pause
                    // button before playback has started. Unlike Stopped, it uses only an already
                    // cached seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Playing goes through updateNowPlaying, which also schedules progressRunnable
                    // to keep the time advancing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused switches back to the play button and stops the blink timer.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Any state change redraws the rows so their per-item indicators follow. This
                // relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                int position = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track message. Non-empty text is blanked
                // instead when the service is Stopped and the label shows something other than
                // no-track. Example: stopped, label "Song A", new text "Song B" gives an empty
                // label.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
	}

	/**
	 * Handles playlist manager broadcasts. LOADED adopts and saves the list. NOT_LOADED falls back
	 * to expanding from resources. EXPANDED adopts the list without saving. ERROR with
	 * ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistAction = "com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isPlaylistAction) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or holds the old list, so another screen's playback is never taken over.
                // Despite the name, it only hands the list to the service; no play command is
                // sent.
                final boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Every adopted list is forced to repeat OFF, while the playback order is carried
                // over from the current list, or from the service, through getPlaybackOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaybackOrder();
                Playlist newList = Radio242010_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    newList.repeatMode = repeatMode;
                    newList.playbackOrder = order;
                    // Must run before the field is reassigned: syncServicePlaylist compares the
                    // service's list with the old playlist value to decide whether to carry the
                    // current index across.
                    syncServicePlaylist(newList);
                    playlist = newList;
                    updateList();
                    // Writes the adopted list back through the manager's SAVE action.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // When the service is paused on this list, the blink timer started by earlier
                    // state handling is stopped.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the list is rebuilt from resource arrays through
                // an EXPAND request, answered later by EXPANDED or ERROR.
                loadRadioPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but without savePlaylist or the paused-state check. The
                // expand request that loadRadioPlaylist sends carries SAVE_AFTER_EXPANDING set to
                // true.
                final boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = getPlaybackOrder();
                Playlist newList = Radio242010_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    newList.repeatMode = repeatMode;
                    newList.playbackOrder = order;
                    syncServicePlaylist(newList);
                    playlist = newList;
                    updateList();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager produced a list.
                stopRefreshAnimation();
            } else if (!"com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; valueOf throws for a name
                // that is not one. Only ERROR_EXPANDING has a visible effect.
                String statusName = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
	}

	/**
	 * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
	 * ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action);
            }
        }
	}

    private static boolean initialized = true;
	/**
	 * Shared by all instances and consulted by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar text colour from onToolbarSwatchReady, used as the music controls' background.
     */
    private int swatchColor;
    /**
     * Mirrors the title label's text and is written only through setTrackTitle. It is compared
     * with the no-track string to decide whether to blank the title, and it survives recreation
     * through the "StatusText" key.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection when connected. While it is null, download and delete requests go to
	 * AudioCacheService as intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a pass cannot outlive the started state.
     */
    private PlaylistCacheSyncTask syncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved with the instance state and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the dialog's section texts. An empty or null section is hidden,
     * and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means progress dialog 3 is pending;
     * it is saved as a Parcelable, and onCreate treats its presence as showing info.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info request failed with -3 or -1, so isNewHtml skips
     * requesting it again. volatile makes a write on one thread visible to reads on another. It
     * survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expansion by the playlist manager. It decides
     * whether the refresh action shows, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared the first
     * time the service and the list are both ready, so auto-play happens at most once.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
	/**
	 * Remembers a spinner start requested before the options menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, the item is removed from the menu.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
    /**
     * This screen's list. When the service holds an equal list, this field is replaced by the
     * service's own instance, so the current index and player state are shared.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * -1 means not yet chosen. onCreate replaces it with the theme index, which the share fallback
	 * text uses.
	 */
	int defaultColor = -1;
	/**
	 * Sound kind awaiting a permission outcome: 1 ringtone, 2 notification, 3 alarm, -1 none. It
	 * doubles as the permission request code.
	 */
	private int pendingType = -1;
	/**
	 * Track index for the pending sound assignment, -1 when none; it is cleared together with
	 * pendingType.
	 */
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyColors before it tints the controls.
	 */
	private int accentColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Tracks the player binding. bindRequested stops onStart or playTrack from binding twice while
     * a bind is outstanding, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	/**
	 * These flags gate both adding the matching context-menu entries and acting on their
	 * selection.
	 */
	private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted Runnables run on its thread. Info callbacks use it
     * before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch. -1 means
     * none, and it is consumed once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, takes the service, aligns this list with the service's list and performs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service. Later code still checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
                
            }
            
            // A non-empty equal list on the service is adopted, so both sides share one instance.
            // An empty or missing service list is replaced by this one. A different non-empty list
            // is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist; // synchronize playlists
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on another list, so auto-play may start this one.
                // If it is paused on this list, the paused track is not restarted.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                // An explicit track index wins over autoPlayFirst. Both are cleared even when
                // playback is not allowed, so auto-play is tried only once.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * On connect, selects the shared cache data file and then merges this screen's own cache file
	 * into it. The selection must happen first so the merge has a target.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio242010_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }
	};

	/**
	 * Each tick toggles the time text's visibility; without a time view the tick does nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }

    });

	/**
	 * Refreshes the time, and the seek bar when present, from the service's position. It reposts
	 * itself every 1000 ms only while the service reports playing. A position of -1 resets the
	 * display to 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        
                        // Update position
                        setTimeText(TimeFormatter.format(position));
                    }
                    else { // on reset
                        seekBar.setProgress(position);
                        
                        setTimeText("0:00");
                    }
                    
                    // Update progress until playback stops
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else { // on reset
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

	/**
	 * Tells the base activity to set up its toolbar for this screen.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Builds the "listening to" text. The title is followed by the non-empty parts of album,
     * artist and year in parentheses, then the URI for remote items. Example: title "Song", empty
     * album, artist "Band", year "1999", remote URI u gives "Song (Band, 1999) u". With no title,
     * the URI alone is used.
     */
    private String buildTrackText(AudioItem item) {
        String trackTitle = "";
        String subTitle;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumWithSpaces = album != null && album.length() > 0;
                boolean artistWithSpaces = artist != null && artist.length() > 0;
                boolean yearWithSpaces = year != null && year.length() > 0;
                // The nested branches join whichever of album, artist and year are present with ",
                // ", keeping that order and never leaving a dangling separator.
                if (albumWithSpaces || artistWithSpaces || yearWithSpaces) {
                    trackTitle += " (";
                    if (albumWithSpaces) {
                        trackTitle += album;
                        if (artistWithSpaces) {
                            trackTitle += ", " + artist;
                            if (yearWithSpaces) {
                                trackTitle += ", " + year;
                            }
                        }
                        else if (yearWithSpaces) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (artistWithSpaces) {
                        trackTitle += artist;
                        if (yearWithSpaces) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (yearWithSpaces) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }
                
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                trackTitle = "";
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format, even when trackTitle is empty or
        // the item is null.
        subTitle = getString(R.string.listening_to, trackTitle);

        return subTitle;
    }

    /**
     * Stores the pending sound kind and track, then checks the storage write permission. If it is
     * missing, a rationale dialog is shown or the permission is requested directly with type as
     * the request code, and onRequestPermissionsResult finishes the job. If it is granted, type 1,
     * 2 or 3 maps to the matching RingtoneManager type at once.
     */
    private void setAsSound(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED.
        boolean hasStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (!hasStoragePermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                DialogInterface.OnClickListener onDialogButtonClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType as the request code, so the result handler
                                // knows which sound kind to apply and takes the track from
                                // pendingIndex.
                                ActivityCompat.requestPermissions(Radio242010.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancelled = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showMessageDialog(message, onDialogButtonClicked, onCancelled);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after a direct assignment, so a later permission result cannot repeat it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to LOAD the saved JSON list, passing the maximum age in
     * milliseconds. Example: one day is 86,400,000 ms. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.action.LOAD", null, this, Radio242010_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio242010_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Clears the pending fetch state, then posts the dialog switch to the handler so it runs on
     * the activity thread. There it removes progress dialog 3, fills the fields, resets the scroll
     * and shows info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Moves the list's current index, reads the item through the adapter, hands the list to the
     * service and sends a play intent with the index. Without an item or a service, only the index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);

        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view makes updateNowPlaying look it up again and rewrite the
            // title from the service.
            trackTitleView = null;
            // When not bound yet, binds with the play intent; onServiceConnected then refreshes
            // the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Applies the order to this list and to the service's list, which may be the same instance,
     * then persists it under "PLAYLIST_MODE". The menu passes null, so no toast appears for menu
     * changes.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String toastString) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Sets the mode on the service and on this list and persists it under "REPEAT_MODE". Lists
     * adopted or built elsewhere in this class are still forced to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Fills the info fields for a stream. With metadata, two line separators and the song title
     * follow the item title; for example "Radio X" and "Tune" give "Radio X", a blank line, then
     * "Tune". A nonzero status picks the online text, followed by lines for listeners, peak,
     * maximum and bitrate.
     */
    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoShoutcast = "";
        // Compared by reference with the instance StreamMetadata.empty() returns, so only that
        // object, or null, counts as no metadata.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
        }
        else {
            String LF = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LF + LF + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += LF + getString(R.string.metadata_current_listeners,
                                                          metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += LF + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += LF + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += LF + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // Artist, album and year are always cleared for streams, so their sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value. Back or a touch
     * outside goes to onCancelled instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onDialogButtonClicked, DialogInterface.OnCancelListener onCancelled) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onDialogButtonClicked).setNegativeButton(android.R.string.cancel, onDialogButtonClicked).setOnCancelListener(onCancelled).create().show();
    }

    /**
     * Shows pause only when the service is playing this list; otherwise play is shown, so another
     * list's playback never shows pause here. The buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the cache service
     * resolves the name to a path whose existence is checked.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True for any non-null URL other than the last failed one; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why system-settings write access is needed, then opens the system write-settings
     * screen for this package with request code 50. onActivityResult rechecks the access and
     * retries setAsSound with the pending values.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener onDialogButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent openSetting = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        openSetting.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                        startActivityForResult(openSetting, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                }
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelled = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showMessageDialog(message, onDialogButtonClicked, onCancelled);
    }

    /**
     * Points the service at the new list. If the service's list differs from the current field but
     * equals the new list, the current track's index is carried over. Example: the service plays B
     * at index 2 and the new list has B at index 5, so the new list's index becomes 5.
     */
    private void syncServicePlaylist(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isSameAs(playlist)) {
                    // Reached when the service plays neither the current list nor the new one; the
                    // service is left untouched.
                    if (!audioPlaylist.isSameAs(servicePlaylist)) {
                        // Not the same list, so nothing to synchronize.
                        return;
                    }
                    
                    // The playlists are the same. Simply update the index if possible.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // The current index no longer corresponds to the current track.
                        // Try to find the current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            // Tries item equality first and then falls back to URI matching, so a
                            // rebuilt item with the same address is still found.
                            currentIndex = servicePlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = servicePlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    
                    // An index that could not be found stays -1 and is rejected here, leaving the
                    // new list's own index.
                    if (servicePlaylist.isValidIndex(currentIndex)) {
                        servicePlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's player state onto the new list whenever the service had a
                // list.
                servicePlaylist.playerState = audioService.getState();
            }

            // The service also receives the new list when it had none before.
            audioService.setPlaylist(servicePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so rapid messages replace its text rather than queueing. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbar colour of -1 means the text colour of the toolbar theme is used; if that theme
     * attribute is missing, the accent keeps its previous value. The secondary colour comes from
     * the theme accent, falling back to the accent. The accent tints the play, pause and stop
     * buttons and the title and time texts.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = toolbarColor;
            }
        }
        else {
            accentColor = toolbarColor;
        }

        secondaryColor = accentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and cellular
     * for ringtones. Each failure shows a long toast and stops. On success it asks
     * SetRingtoneService to apply the item, its folder and the type.
     */
    private void applySound(int selectedTrack, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedTrack)) {
                    item = playlist.getItem(selectedTrack);
                }
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed without one.
                    boolean hasCell = hasCellular();
                    if (!hasCell && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily and does nothing when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state still carries the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Lower-cases the fixed category and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
    	String category = "Radio";
        String eventName = category.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Publishes an empty list with this screen's folder, order, repeat OFF and the class name as
     * id as the manager's current list. It then sends EXPAND with the resource array ids and the
     * JSON file name and starts the refresh spinner; the result arrives as EXPANDED or ERROR.
     */
    private void loadRadioPlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242010_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio242010/radio_playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The directly built list in onCreate uses the same id, so lists from either path share
        // it.
        builder.id = getClass().getName();

        Radio242010_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242010_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242010_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242010_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242010_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio242010_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps its list afterwards, restores the saved
     * scroll position, and then applies the same auto-play rule as onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242010));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending index or first-track auto-play there is nothing to do, and
                // autoPlayFirst stays as it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared after the first ready list and service, whether or not playback was allowed.
            autoPlayFirst = false;
        }
    }

    /**
     * Returns a named private preference file for order and repeat mode, separate from the
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences preferences = null;
        preferences = getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /**
     * The order comes from this list, then from the service, and otherwise defaults to SEQUENTIAL.
     * The persisted "PLAYLIST_MODE" value is not read here.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the saved "listIndex" from the activity's private preferences, defaulting to the
     * top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * list's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int visibleTopIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleTopIndex == -1) {
                visibleTopIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleTopIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service exists and its list equals this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playingThis;
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this);
        }
        return flag;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reports no cellular only for PHONE_TYPE_NONE; without a TelephonyManager, cellular is
     * assumed.
     */
    private boolean hasCellular() {
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasCellular;
    }

    /**
     * Static and free of view access, so the sync task can call it off the main thread.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);

        return mounted;
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. An active service updates the title, but only
     * when the view was dropped, and the time, and schedules progress polling while playing. An
     * inactive one resets the time. The buttons are updated either way.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes this list as the manager's current list before the SAVE request, so the manager
     * saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.action.SAVE", null, this, Radio242010_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio242010_playlist.json");
        Radio242010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row index, which
     * onContextItemSelected reads back. The info entry appears only for an existing item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneAllowed && hasCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type strings that the base activity uses for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleColor = false;
        return handleColor;
    }

    /**
     * Parent activity classes come from a resource array, which the base class uses for
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentClasses = res.getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    /**
     * Request 50 comes back from the write-settings screen. The result code is ignored and the
     * access is checked directly; a retry happens only when both pending values are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAsSound(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resends the current index, or 0 without a list, with player type 3. Prev and next go to
     * the service when it plays this list; otherwise they only move this list's index and redraw,
     * without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode;
            repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group selects the action. Groups 1 to 3 need
     * write-settings access before the storage check, 6 opens the info flow, 11 and 12 download,
     * 13 cancels, 14 and 15 play, 4 shares, 19 deletes, and 16 to 18 act only on the current
     * track. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selectedTrack = menuItem.getItemId();
        if (selectedTrack != -1) {
            AudioItem item;
            // Only starting playback counts as an analytics event
            boolean playStarted = false;
            int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(1, selectedTrack);
                        }
                        else {
                            requestWriteSettings(1, selectedTrack);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(3, selectedTrack);
                        }
                        else {
                            requestWriteSettings(3, selectedTrack);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(2, selectedTrack);
                        }
                        else {
                            requestWriteSettings(2, selectedTrack);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(selectedTrack);
                        if (item != null) {
                            trackInfoItem = item;
                            // Shows the progress dialog; its onPrepareDialog starts the fetch for
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(selectedTrack);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item.uri);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(item.uri);
                            }
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        item = playlist.getItem(selectedTrack);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Separate request codes keep the load and play PendingIntents
                            // distinct, so one does not replace the other.
                            int trackCode = RequestCodes.next();
                            Playlist trackList = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", selectedTrack);
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                            if (trackList != null) {
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", trackList.id);
                            }
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", Radio242010_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio242010_PlaylistManager.createLoadIntent(this, "Radio242010_playlist.json");
                            int loadCode = RequestCodes.next();
                            PendingIntent loadPending = PendingIntent.getService(this, loadCode, loadIntent, 0);
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent playPending = PendingIntent.getService(this, trackCode, playIntent, 0);
                            if (playPending != null) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playPending);
                                    startService(intent);
                                } else {
                                    // Play once the download has finished.
                                    cacheService.downloadItem(item.uri, false, true, playPending);
                                }
                                // Counts as started once the play intent is handed to the cache
                                // service, before playback has begun.
                                playStarted = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(selectedTrack);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(selectedTrack);
                    playStarted = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(selectedTrack);
                            if (item != null) {
                                String text = buildTrackText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorHelper.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(selectedTrack);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;
                // Pause, and stop in the next group, are sent only when the service plays this
                // list and the row is its current index.
                case 16: {
                    boolean canContinue = audioService != null && playlist != null;
                    if (canContinue) {
                        canContinue = playlist.isSameAs(audioService.getPlaylist());
                    }
                    if (canContinue) {
                        canContinue = playlist.isCurrentIndex(selectedTrack);
                    }
                    if (canContinue) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 17: {
                    boolean canContinue = audioService != null && playlist != null;
                    if (canContinue) {
                        canContinue = playlist.isSameAs(audioService.getPlaylist());
                    }
                    if (canContinue) {
                        canContinue = playlist.isCurrentIndex(selectedTrack);
                    }
                    if (canContinue) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 18: {
                    boolean doUpdate;
                    if (audioService != null && playlist != null) {
                        boolean canContinue = playlist.isSameAs(audioService.getPlaylist());
                        if (canContinue) {
                            canContinue = playlist.isCurrentIndex(selectedTrack);
                        }
                        // For the current track, the service seeks to 0 and the cached size is
                        // zeroed. For other rows, only the cached size is zeroed, and only with a
                        // cache service. The list is redrawn only when something changed.
                        boolean doReset = canContinue;
                        doUpdate = false;
                        if (doReset) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                            }
                            doUpdate = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(selectedTrack), 0);
                            doUpdate = true;
                        }
                        
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            if (playStarted) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores saved dialog and refresh
     * state. It then decides auto-play, gets the playlist from the manager or from resources, and
     * finally loads the ad, records the rotation and applies the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242010_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View v_element = stub.inflate();
            if (v_element == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (defaultColor == -1) {
            defaultColor = ColorHelper.getThemeIndex(this);
        }
        
        // This local flag also becomes true when a fetch was pending, while the field keeps the
        // saved dialog state. The load below checks both.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent setupIntent = getIntent();
        boolean autoStart = false;
        if (setupIntent != null) {
                // Read only on a fresh launch, so recreation does not replay the requested track.
                if (savedInstanceState == null) {
                    autoPlayTrackIndex = setupIntent.getIntExtra("AutoPlayTrack", -1);
                }
                autoStart = setupIntent.getBooleanExtra("fromNotification", false);
        }
        
        // First-track auto-play applies only to a fresh launch that did not come from a
        // notification.
        autoPlayFirst = savedInstanceState == null && !autoStart;
        if (!Radio242010_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio242010_track_types, R.array.Radio242010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while the info dialog or a fetch is being restored, and one
                // day otherwise.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio242010/radio_playlist_25";
                Playlist.PlaylistBuilder fromBuilder = builder.addTracks(this,
                                                                           R.array.Radio242010_track_files,
                                                                           R.array.Radio242010_track_titles,
                                                                           R.array.Radio242010_track_descriptions,
                                                                           R.array.Radio242010_track_types);
                fromBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                fromBuilder.playbackOrder = getPlaybackOrder();
                fromBuilder.repeatMode = Playlist.RepeatMode.OFF;
                fromBuilder.id = getClass().getName();
                playlist = fromBuilder.build();
                updateList();
            }
        }
        else {
            // While the manager is busy, no new load is started. Flags are derived only on a fresh
            // launch, and the spinner shows only when the manager is expanding; the list arrives
            // later by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio242010_track_types, R.array.Radio242010_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio242010_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * Dialog 2 is the info view, and OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch and discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onDialogButtonClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelled = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, onDialogButtonClicked).setOnCancelListener(onCancelled).create();

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelDialog = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelDialog);
                break;
            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * Share is shown as an always-visible action unless disabled. The refresh item is kept only
     * when needRefreshAction is set, and a deferred spinner start is replayed. false is passed to
     * the base menu handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResId = R.menu.radio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean showThisMenu = false;
        return super.onCreateOptionsMenu(inflater, menu, showThisMenu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout mainContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, mainContentLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The flag is returned as "handled": true for every branch that acted, so those items skip the
     * base class. The shuffle items leave it false and also reach the base class. Repeat items act
     * only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean restartPlaylistLoad = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    restartPlaylistLoad = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    restartPlaylistLoad = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    restartPlaylistLoad = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                restartPlaylistLoad = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                restartPlaylistLoad = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                loadRadioPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                
                restartPlaylistLoad = true;
                break;
            case R.id.share: {
                String trackText = "";
                // An active service shares its now-playing text, unless empty or the no-track
                // message, plus the URI of a remote current item. Otherwise the list's current
                // item goes through buildTrackText, and empty text falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildTrackText(playlist.getCurrentItem());
                }

                String shareText = trackText;
                if (shareText.length() == 0) {
                    String colorName = ColorHelper.getAppName(this, defaultColor);
                    shareText = getString(R.string.listening_to, colorName);
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                
                startActivity(shareIntent);
                restartPlaylistLoad = true;
                break;
            }
            default:
                break;
        }

        return restartPlaylistLoad || super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides it when empty, restoring the description scroll after
     * layout. Dialog 3 starts the fetch: remote info for live streams not known to fail, asset
     * info for packaged files, and fetched info otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = null;
                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistRuler = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistRuler != null) {
                        artistRuler.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistRuler != null) {
                        artistRuler.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumRuler = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumRuler != null) {
                        albumRuler.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumRuler != null) {
                        albumRuler.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearRuler = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearRuler != null) {
                        yearRuler.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearRuler != null) {
                        yearRuler.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRuler = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRuler != null) {
                        shoutcastRuler.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastRuler != null) {
                        shoutcastRuler.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRuler = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRuler != null) {
                        descriptionRuler.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is reapplied in a posted Runnable so it happens after the new
                        // text is laid out; it is skipped when there is no description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionRuler != null) {
                        descriptionRuler.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteInfoTask.LoadCallback callback = new RemoteInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A page without a status line (codes -3 and -1) keeps its address.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        RemoteInfoTask remote = new RemoteInfoTask(callback);
                        trackInfoTask = remote;
                        remote.execute(new String[]{item.uri});
                    }
                    else {
                        // A stream whose URL failed before goes straight to the dialog with empty
                        // metadata instead of another request.
                        showTrackInfo(item, StreamMetadata.empty());
                    }

                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            // A null result leaves artist, album and year empty.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask asset = new AssetInfoTask(callback);
                        trackInfoTask = asset;
                        try {
                            String relativePath = item.uri;
                            // A non-empty folder is prefixed to the URI. Example: folder "f" and
                            // URI "a.mp3" open the asset "f/a.mp3".
                            String folder1 = playlist != null ? playlist.folder : null;
                            if (folder1 != null && !"".equals(folder1)) {
                                relativePath = folder1 + "/" + item.uri;
                            }

                            asset.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(item.uri + " could not be opened!");
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FetchTrackInfoTask fetch = new FetchTrackInfoTask(callback);
                        trackInfoTask = fetch;
                        fetch.execute(new String[]{item.uri});
                    }
                }

            }
            else {
                // Without a pending item, only a toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("No Audio Item!");
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound kind, and the grant applies that kind to pendingIndex.
     * The pending values are cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Applies only to expandable lists. An EXPANDED status re-expands from resources, a SAVED
     * status loads with a one-day maximum age, and any other status does nothing. Ads are
     * refreshed in this case too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio242010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadRadioPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows, and the
     * pending item is stored only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type and binds once with a START intent for player type 3, guarded by the
     * bound and requested flags. It registers each receiver that is not yet registered and then
     * refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Main player service
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio242010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync pass,
     * unbinds, and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Radio242010_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next updateNowPlaying or state broadcast look them
        // up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    /**
     * A text colour of -1 means no swatch, so the controls' background is left unchanged; the
     * accent goes to applyColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int accentColor) {
        if (textColor != -1) {
            swatchColor = textColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
	/**
	 * Supplies the audio_main layout, which holds the controls stub and the list that onCreate
	 * looks up.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);

	}
}
