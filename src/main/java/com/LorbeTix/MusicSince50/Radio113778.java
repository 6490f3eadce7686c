/*
 * Runs one radio playlist screen: a list of stations with play, pause and stop controls, a
 * position readout and a status title. Playback runs in AudioService, which onStart binds to; file
 * caching goes through AudioCacheService; and the playlist is loaded, expanded and saved by
 * Radio113778_PlaylistManager. Results and player events come back as local broadcasts, handled by
 * inner receivers that are registered in onStart and unregistered in onStop. The playlist field is
 * shared across all of these paths; whenever it is replaced, the adapter and the service are told.
 * Track-info dialogs, context-menu actions and ringtone requests guarded by permissions run
 * alongside, with their pending state kept in fields so it survives permission round-trips and
 * configuration changes.
 */
package com.LorbeTix.MusicSince50;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which is why refreshList passes this three times when
 * it builds the adapter.
 */
public class Radio113778 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    public Radio113778()
    {
        super();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Being static, one checker is shared by every instance of this activity; isParentReachable
     * asks it about this instance, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Both analytics getters return fixed values: a string resource for the title and the literal
     * "Radio" for the type.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio113778_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Dialog ids for the managed-dialog calls: DIALOG_WAITING is shown first while track info is
     * fetched, and DIALOG_TRACK_INFO is shown once the fields are filled. REQUEST_WRITE_SETTINGS
     * is the request code that onActivityResult matches after the system settings screen returns.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // permission request types, one per ringtone-like context menu entry
    private static final int RequestType_Ringtone = 1;
    /**
     * These values also serve as the permission request codes passed to requestPermissions, so
     * onRequestPermissionsResult can switch on the same constants.
     */
    private static final int RequestType_NotificationSound = 2;
    private static final int RequestType_AlarmSound = 3;

    // ringtone types understood by SetRingtoneService
    private static final int RingtoneType_Ringtone = 1;
    private static final int RingtoneType_NotificationSound = 2;
    /**
     * The alarm entry is 4 here but 3 among the request types, so the switches in
     * checkRingtonePermission and onRequestPermissionsResult translate each request type into its
     * ringtone type instead of passing the number through.
     */
    private static final int RingtoneType_AlarmSound = 4;

    /**
     * Group ids for context-menu entries. onCreateItemContextMenu puts the list index in each
     * entry's item id, and onContextItemSelected uses the group id to pick the action and the item
     * id to find the track.
     */
    private static final int ContextMenuGroup_Ringtone = 1;
    private static final int ContextMenuGroup_NotificationSound = 2;
    private static final int ContextMenuGroup_AlarmSound = 3;
    private static final int ContextMenuGroup_Share = 4;
    private static final int ContextMenuGroup_TrackInfo = 6;
    private static final int ContextMenuGroup_CacheGetAndPlay = 11;
    private static final int ContextMenuGroup_CacheGet = 12;
    private static final int ContextMenuGroup_CacheCancel = 13;
    private static final int ContextMenuGroup_PlayPause = 14;
    private static final int ContextMenuGroup_Play = 15;
    private static final int ContextMenuGroup_Pause = 16;
    private static final int ContextMenuGroup_Stop = 17;
    private static final int ContextMenuGroup_PlayRestart = 18;
    private static final int ContextMenuGroup_CacheRemove = 19;

    /**
     * Set from the swatch callback when a background colour arrives and applied to the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Starting value only; applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, overwrites it, and secondaryColor is then derived from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is raised before each
     * bindService call so onStart does not bind a second time while the first bind is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs once AudioService is bound. It refreshes the now-playing area, reconciles this
     * activity's playlist with the one the service holds, then carries out any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service; if it yields null, the later null
            // checks skip all reconciliation and auto-play.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // When the service is paused on this playlist, the time label's blinking is halted;
            // the Paused branch of the state receiver does the same.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist.
                // autoplay is switched off so that handing it over does not start playback by
                // itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance and gives it to the adapter, so the rows show the service's current
                    // index and state rather than a separate copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on some other
                // playlist. Example: paused on this same playlist gives false, so the user's
                // paused position is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index from the launching intent wins over the start-of-list
                // auto-play. Both are cleared here whether or not playback starts, so each fires
                // at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioCacheService. On connect it selects the shared file name
     * "audio_cache.dat", then calls mergeAndDelete with this screen's own file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113778_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            // metadataTask is dropped along with the binding.
            metadataTask = null;
        }
    };

    /**
     * Local broadcasts stay inside this process; the three receivers are registered with this
     * manager in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Turns player broadcasts into UI updates. Every action is ignored unless the service is
     * currently working on this activity's playlist, so another screen's playback never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                int playerType = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a constant name, so
                // the service must always send a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's title, switches to the pause button, starts
                    // the time label blinking and resets the seek bar and the time to 0:00 before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing re-reads title and position through updateNowPlayingUi; the blinker
                    // is restarted in the same way as in Preparing.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and stops the blinker.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // onStop nulls seekBar, so the view is looked up again here before it is reset
                    // to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no-track
                        // text. Example: after "Station X" stops, the title becomes ""; if it
                        // reads the no_track string, it is left as is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, because each row shows whether it is the
                // playing, paused or stopped item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds and defaults to 0 when the extra is missing;
                    // TimeFormatter turns it into the shown text, such as the "0:00" used
                    // elsewhere.
                    int msec = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setTimeText(TimeFormatter.format(msec));
                } else {
                    int msec = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A non-empty text
                // that arrives while the player is stopped is blanked instead, unless the title
                // already shows the no-track string, matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from Radio113778_PlaylistManager after loadPlaylist, expandPlaylist or
     * savePlaylist. The new playlist is not in the intent; it is read from the manager's static
     * getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncPlayback has to be decided before the playlist field is replaced, because it
                // compares the service's playlist with the old one. It is true when the service
                // has no playlist or holds this same one.
                boolean syncPlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        syncPlayback = true;
                    }
                }
                // Repeat is always reset to OFF. The playback order comes from getPlaylistMode,
                // which still reads the old playlist here, so a loaded playlist keeps the current
                // shuffle setting.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio113778_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A successful load is written back through the manager straight away, after
                    // the adapter has the new list.
                    savePlaylist();
                    if (syncPlayback) {
                        // syncPlayback can only be true when audioService was non-null above, so
                        // this dereference follows that check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no playlist loaded, the list is rebuilt from the resource arrays through an
                // expand request.
                expandPlaylist();
            } else if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as PLAYLIST_LOADED but without savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean syncPlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        syncPlayback = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio113778_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is hidden even when getLoadedPlaylist returned null, so a
                // failed expansion does not leave it running.
                hideRefreshProgress();
            } else if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name or valueOf throws;
                    // only ERROR_EXPANDING has a reaction, stopping the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing without a service or a loaded playlist. A service with no playlist skips
        // the index work and simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the activity's current one, the loaded
                // list is handed over only when it is the same as the service's; otherwise the
                // method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the loaded
                    // list, first with indexOf, then by URI; with no current item the index stays
                    // -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the loaded list (-1) is not applied, so the loaded
                    // playlist keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so rows drawn from the new list show the service's
                // real state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set only by onServiceConnected and cleared in onDestroy; every use in this class checks it
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MetadataLoader metadataTask;

    /**
     * Background pass that reconciles cache entries with files on disk and with the player's
     * state. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute: doInBackground and onPostExecute use it with no null
         * check.
         */
        Radio113778 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download permission are sampled once per run, not per item.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so no row of this list counts as the current item.
                    AudioItem currentItem = isPlayingSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i=0; i < size; ++i) {
                        // Cancellation is checked once per item, so a cancel from onStop stops the
                        // pass at the next entry.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean atCurrentItem = item.matches(currentItem);
                        // Only URLs with a cache entry are examined; uncached items are skipped
                        // apart from the current-item status update further down.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean cached = false;
                                // A cached file counts as present only with storage mounted, and only if the
                                // entry names a file that exists. A pinned entry that fails this
                                // check loses its pin.
                                if (storageAvailable) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }
                                }
                                // A pinned entry whose file is missing, or whose storage is
                                // unmounted, loses its pin; changed makes onPostExecute redraw the
                                // list.
                                if (!cached) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                // An unpinned entry marked DOWNLOADED is pinned if its file
                                // exists, or reset to NONE if not. changed is set either way,
                                // because the entry was updated in both cases.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued entry starts downloading only when downloads are allowed
                            // and the item is downloadable and not a live stream; otherwise it
                            // stays queued.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingSamePlaylist || !atCurrentItem) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // For the current item, the cache entry mirrors the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused. A stopped service leaves the
                        // entry as it is.
                        if (isPlayingSamePlaylist) {
                            if (atCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-presence checks run; no
                    // playback status is touched.
                    int size = activity.playlist.size();
                    for (int i=0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean cached = false;
                                if (storageAvailable) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }
                                }
                                if (!cached) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    cached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed to Boolean here and unboxed in onPostExecute.
            return changed;
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Gate for the three sound-setting actions. The request type and item are kept in pending
     * fields because, when permission is missing, the answer arrives later in
     * onRequestPermissionsResult, which reads pendingRequestItem. With permission already granted,
     * the action runs at once and the pending fields are cleared.
     */
    private void checkRingtonePermission(int requestType, int itemId)
    {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, a dialog explains first and
            // its OK button issues the actual request; otherwise the request goes out straight
            // away with requestType as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog
                        (
                                prompt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Radio113778.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestType);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Declining, or any button other than OK, drops the
                                                // pending request so a later permission result
                                                // cannot act on it.
                                                pendingRequestType = -1;
                                                pendingRequestItem = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                    }
                                }
                        );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        }
        // Request types map to ringtone types here; an unknown type does nothing but still clears
        // the pending fields.
        switch (requestType) {
            case RequestType_Ringtone:
                setRingtoneFromItem(itemId, RingtoneType_Ringtone);
                break;
            case RequestType_NotificationSound:
                setRingtoneFromItem(itemId, RingtoneType_NotificationSound);
                break;
            case RequestType_AlarmSound:
                setRingtoneFromItem(itemId, RingtoneType_AlarmSound);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * recyclerView is looked up in onCreate and used by many methods without a null check, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Holds the refresh action only while the menu includes it; showRefreshProgress and
     * hideRefreshProgress expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh spinner should be shown once the menu item exists; it is saved across
     * recreation as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * needRefresh keeps the refresh action in the menu; playlistExpandable records whether the
     * playlist comes from expansion (and so is loaded and saved through the manager) rather than
     * being built directly.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * One Toast reused by showToast, so quick repeated messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * Start playing from the first track once the service and the list are both ready; set only on
     * a fresh launch not made from the notification.
     */
    private boolean autoPlayOnStart;
    private boolean retainedInstance;

    /**
     * Picks the tint for the controls: with -1 it uses the toolbar theme's text colour, otherwise
     * the given swatch colour. secondaryColor is then taken from the toolbar theme's accent, with
     * primaryColor passed along.
     */
    private void applyThemeColors(int swatchBackground)
    {
        // With -1 and no toolbar theme attribute, primaryColor keeps whatever value it already
        // had.
        if (swatchBackground == -1)
        {
            int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0)
            {
                Context styleId = ThemeUtils.getThemedContext(this, themeAttrId);
                primaryColor = ThemeUtils.getTextColor(styleId);
            }
        }
        else
        {
            primaryColor = swatchBackground;
        }

        // secondaryColor starts equal to the primary so it still has a value when the theme lookup
        // finds nothing.
        secondaryColor = primaryColor;
        int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0)
        {
            Context toolbarStyleId = ThemeUtils.getThemedContext(this, themeAttrId);
            secondaryColor = ThemeUtils.getAccentColor(toolbarStyleId, primaryColor);
        }

        // tint the player controls and labels with the primary color
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls bar background alone; the swatch colour is
     * always passed on to re-tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchBackground)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchBackground);
    }

    /**
     * Sets up views, restores saved state, then either asks the playlist manager for a playlist or
     * builds one from resource arrays. Nothing is bound to the service here; that happens in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113778_activity_title);

        // "inflate" controls layout
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // The inflated controls view gets -1 as its id.
            controls.setInflatedId(-1);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; other methods look them up again only if the
        // cached reference is null.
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

        // themeIndex starts at -1 and is worked out once per instance; the share actions use it to
        // pick the app name.
        if (themeIndex == -1) {
            themeIndex = ColorHelper.getThemeIndex(this);
        }

        boolean trackInfoPending = false;
        // Restores the keys written by onSaveInstanceState. A track-info fetch still in progress
        // (GettingTrackInfo) counts as pending track info, just as a dialog already on screen
        // does.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back into the title view keeps the last message across
            // rotation before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity
            // does not start the same track again.
            if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from the saved file. The
        // maximum age is 86400000 ms (one day) normally, and 0 when a track-info dialog is showing
        // or pending.
        if (!Radio113778_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio113778_track_types, R.array.Radio113778_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long ageMax = !showingTrackInfo && !trackInfoPending
                        ? 86400000L
                        : 0L;
                loadPlaylist(ageMax);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with the
                // same folder and id as expandPlaylist uses, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio113778/radio_playlist_11";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Radio113778_track_files,
                        R.array.Radio113778_track_titles,
                        R.array.Radio113778_track_descriptions,
                        R.array.Radio113778_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, its result comes later through PlaylistManagerReceiver.
            // Expandability is recomputed only on a fresh start, because the bundle has already
            // restored it otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio113778_track_types, R.array.Radio113778_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio113778_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // First tint of the controls from the theme; onToolbarSwatchReady may apply a swatch
        // colour later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    int themeIndex = -1;
    /**
     * -1 in both means no permission request is pending; the permission callbacks reset them to -1
     * after each use.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * Replaced in every onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * A track index from the launching intent waiting to be played; -1 means none. It is reset
     * after the first auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Falls back in order: the activity's playlist, then the service's playback order, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaybackOrder();
                } else {
                    mode = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist object, then
     * stores its name under PLAYLIST_MODE. commit writes synchronously. A null or empty message
     * shows no toast, which is how the menu entries set the order silently.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Runs before each managed dialog is shown. For DIALOG_TRACK_INFO it copies the trackInfo
     * fields into the inflated view. For DIALOG_WAITING it starts the fetch that will later fill
     * those fields and show the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are copied only while showingTrackInfo is set, so a dialog restored
                // after the flag was cleared shows no new values.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each section (artist, album, year, trackInfoShoutcast, description) has
                        // a heading, a divider line and a text view, all hidden together when its
                        // value is null or empty.
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView extraView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (extraView != null) {
                                extraView.setText(trackInfoShoutcast);
                                extraView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (extraView != null) {
                                extraView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted Runnable, so it
                                // runs after the new text has been laid out and the offset can
                                // take effect.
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
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_WAITING:
                // With no pending item there is nothing to fetch, and the waiting dialog is
                // removed in the else branch below.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        // A live stream whose URL equals lastBadHtml skips the network request and
                        // shows the dialog with empty metadata.
                        if (isNewBadHtml(pendingTrackItem.uri)) {
                            final AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(
                                    new RemoteInfoTask.LoadCallback() {
                                        @Override
                                        public void onLoaded(StreamMetadata metadata) {
                                            showTrackInfo(item, metadata);
                                        }

                                        @Override
                                        public void onError(String msg, int code) {
                                            // remember the address whose page held no status line
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = msg;
                                            }
                                            // Errors still open the info dialog, filled from the
                                            // item alone.
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingTrackItem, StreamMetadata.empty());
                        }
                    } else {
                        // Local and remote files read their tags through a TrackInfoTask; the
                        // callback clears the pending state and then fills the fields on the UI
                        // thread through handler.
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoCallback completionListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null result takes the same path as an error, so the dialog
                                // still opens with the item's own title and description.
                                if (info == null) { onError(null); return; }
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING);
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            // No stream statistics exist for a file, so that
                                            // section is emptied and hidden; the description comes
                                            // from the playlist item, not from the file's tags.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            void onError(String msg) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(completionListener);
                            trackInfoTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are made relative to the playlist folder. Example:
                                // folder "Radio113778/radio_playlist_11" and uri "a.mp3" open
                                // "Radio113778/radio_playlist_11/a.mp3".
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    trackFile = assetFolder + "/" + trackFile;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (this.handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING);
                                            showingTrackInfo = false;
                                        }
                                    });
                                }
                            }
                        } else {
                            FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(completionListener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (this.handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_WAITING);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Non-null while track info is being fetched; saved as GettingTrackInfo so a recreated
     * activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's description, read in onSaveInstanceState and applied
     * again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The fetch in flight; cancelled by the waiting dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from filling the info fields until the dialog's OK or cancel; also chooses the 0
     * maximum age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * volatile because it is written from the fetch callback and read on the UI thread by
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * If the menu has not been built yet, refreshInProgress is left true so onCreateOptionsMenu
     * can expand the action later; once the action is expanded the flag is cleared.
     */
    private void showRefreshProgress()
    {
        boolean needFix = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needFix = false;
        }
        refreshInProgress = needFix;
    }

    /**
     * Collapses the action when it exists and always clears the deferred flag.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The list currently shown. It can be replaced by manager broadcasts, adopted from the
     * service, or built in onCreate, and it may be null until one of those happens.
     */
    private Playlist playlist;

    private void restoreListPosition()
    {
        // Uses the activity's own private preferences (getPreferences), not the file from
        // getPrefs; the index defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. The player state and current index are saved beside it when a
            // playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // Seeds the manager with an empty playlist carrying this screen's folder, order, repeat
        // mode and id, then sends the resource array ids to expand from. SAVE_AFTER_EXPANDING
        // makes the manager write the result, and the outcome returns as PLAYLIST_EXPANDED or
        // ERROR.
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio113778_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio113778/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio113778_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113778_track_files);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113778_track_titles);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113778_track_descriptions);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113778_track_types);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113778_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void loadPlaylist(long ageMaxMillisecs)
    {
        // Asks the manager to read the saved JSON file if it is no older than the given age; the
        // reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.LOAD", null, this, Radio113778_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113778_playlist.json");
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMaxMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.action.SAVE", null, this, Radio113778_PlaylistManager.class);
        intent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME", "Radio113778_playlist.json");
        // The playlist goes to the manager through its static setter before the service starts,
        // since the save intent carries only the file name.
        Radio113778_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the playlist to the existing adapter or creates the adapter on first use, scrolls back
     * to the saved position, then tries any pending auto-play once the service is bound.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                playlistAdapter.setPlaylist(playlist);
            } else {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113778));
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameService = playlist.isSameAs(servicePlaylist);
                    // && binds tighter than ||, so this reads stopped OR (paused AND another
                    // playlist). Example: paused on this same playlist gives false, and no track
                    // is started.
                    if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameService = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play pending, the method returns here without touching
                    // autoPlayOnStart.
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the chosen index, hands the playlist to the service and starts its play action with
     * that index. The service is bound if it is not already.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The track is checked through the adapter, so an index the adapter cannot resolve, or no
        // adapter at all, starts nothing, even though the index has already been set on the
        // playlist.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes updateNowPlayingUi, which sets the title only
            // when that view is null, write the service's now-playing text again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is read from the live
     * view first, so the saved value is current.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Lower-cases the fixed context name, giving "radio_event".
     */
    private static String getEventPrefix() {
        String context = "Radio";
        return context.toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this activity's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The last text given to the title view; saved as StatusText and compared with the no-track
     * string by the receiver.
     */
    private String statusText;
    /**
     * Shows exactly one of play and pause. Pause appears only when playing is reported and the
     * service is on this playlist.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only while the service plays this playlist. When active, it shows the position (0:00
     * for -1) and, while playing, schedules progressUpdater one second later; play buttons always
     * follow the service's playing flag.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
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
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and time every 1000 ms and reschedules itself only while the service is
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    // A position of -1 means none is known: the text shows 0:00 and the bar is
                    // given -1.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; blinkVisible holds the state
     * to use on the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so Runnables posted from fetch callbacks run on the activity's
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the player type, binds AudioService once, registers each receiver only if it is not
     * already registered, then refreshes the now-playing area.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent serviceIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.START", null, this, AudioService.class);
                // The bind intent names player type 3, the same value the rest of this class
                // assigns to audioService.playerType.
                serviceIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LorbeTix.MusicSince50.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.LorbeTix.MusicSince50.Radio113778.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds and unregisters. Cached views are dropped so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio113778_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView null, the next updateNowPlayingUi rewrites the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and player state are stored on every pause, so they are current
        // whenever the activity is left.
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Coming back to a stopped screen, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED triggers another expansion, SAVED reloads the file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113778_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change and cleared again in
        // onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // The pending fetch is cancelled before super.onDestroy, so it cannot post a dialog for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Play hands the playlist to the service and plays its current index. Prev and next go through
     * the service when it is on this playlist, otherwise they only move the local index. The
     * shuffle and repeat indicators toggle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vid = view.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null playlist falls back to index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    final String actionName = getEventPrefix();
                    final String context = getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.prev) {
                // Skipping while another playlist plays changes only this list's selection and
                // redraws the rows; playback is not touched.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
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
            } else if (vid == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step; a null mode counts as OFF.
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
    }

    /**
     * Only the first result decides the grant. For the three request codes, a grant runs the
     * pending action on pendingRequestItem; any other code goes to the superclass. The pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean grant = false;
        switch (requestCode) {
            case RequestType_Ringtone:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grant = true;
                }
                if (grant) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneType_Ringtone);
                }
                break;
            case RequestType_NotificationSound:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grant = true;
                }
                if (grant) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneType_NotificationSound);
                }
                break;
            case RequestType_AlarmSound:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grant = true;
                }
                if (grant) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneType_AlarmSound);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system settings screen returns, the flow continues with the storage permission
        // check only if writing settings is now allowed and a request is still pending; otherwise
        // the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    checkRingtonePermission(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is shown as an always-visible action with its own icon when shareVisible, or
        // removed from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only when needRefresh. A spinner requested before the menu
        // existed is shown now that the item is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before Android M there was no separate write-settings permission, so the check always passes
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean grant = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grant = Settings.System.canWrite(this);
        }
        return grant;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise the device must report a phone
        // type other than NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Explains the need, then opens the system screen for changing this package's settings. The
     * result returns to onActivityResult under REQUEST_WRITE_SETTINGS, with the pending fields
     * kept until then.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId)
    {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog
            (
                prompt,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String pkg = "com.LorbeTix.MusicSince50";
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:" + pkg));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                }
            );
    }
    /**
     * Only the MEDIA_MOUNTED state counts; read-only media and every other state report false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (state != null) {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mounted = true;
            }
        }
        return mounted;
    }
    /**
     * Turns a ringtone type into its display name for error toasts; any value other than the three
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int msgId;
        switch (ringtoneType) {
            case RingtoneType_Ringtone:
                msgId = R.string.ringtone;
                break;
            case RingtoneType_NotificationSound:
                msgId = R.string.notification_sound;
                break;
            case RingtoneType_AlarmSound:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(msgId);
    }
    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * is not a live stream, and, for the ringtone type only, the device has telephony. Each
     * failure shows its own toast; success hands item, folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                boolean isValid = playlist.isValidIndex(itemId);
                AudioItem item = isValid ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String fmt = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = hasTelephony();
                        if (! isPhone && ringtoneType == RingtoneType_Ringtone) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String err = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Refresh saves the list position first, so the list returns to the same place once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                final String actionName = getEventPrefix();
                final String context = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass still sees these items
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: with an active service, "listening to" plus its title (skipped if it
                // is the no-track text), followed by the stream URL for remote items; otherwise
                // the text for the list's current item; with nothing at all, "listening to" plus
                // the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String theme = ColorHelper.getAppName(this, themeIndex);
                    nowPlaying = getString(R.string.listening_to, theme);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int listIndex)
    {
        // Negative positions are ignored before anything is played.
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        final String actionName = getEventPrefix();
        final String context = getActivityTitleForAnalytics();
    }

    /**
     * The list index becomes each entry's item id, which is how onContextItemSelected finds the
     * track again. Track info appears only when the item exists; the ringtone entry also requires
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int listIndex)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(ContextMenuGroup_TrackInfo, listIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(ContextMenuGroup_Ringtone, listIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(ContextMenuGroup_NotificationSound, listIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ContextMenuGroup_AlarmSound, listIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(ContextMenuGroup_Share, listIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, then appends the URL
     * when item.isRemote(). Without a title, only the URL is used. Example: title "Song",
     * no artist, album "Hits", year "1962" gives "Song (Hits, 1962)". The result is always wrapped
     * in listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String baseText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                baseText = title;
                if (haveArtist || haveAlbum || haveYear) {
                    String text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            text += album;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }
                    baseText = text + ")";
                }
                if (item.isRemote()) {
                    if (baseText.length() > 0) {
                        baseText += " ";
                    }
                    baseText += item.uri;
                }
            } else {
                // With no title, the URL alone is used if it is non-empty; otherwise the wrapped
                // text is empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    baseText = item.uri;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, baseText);
        return nowPlaying;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Entries without a list index go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int menuId = item.getGroupId();
        switch (menuId) {
            case ContextMenuGroup_TrackInfo:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // The item is stored before the waiting dialog is shown, because
                        // onPrepareDialog reads it to decide which fetch to start.
                        pendingTrackItem = track;
                        showDialog(DIALOG_WAITING);
                    }
                }
                break;
            case ContextMenuGroup_Ringtone:
                if (ringtoneAllowed) {
                    // When writing settings is not allowed yet, the system settings screen is
                    // requested first; the storage permission check then follows from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        checkRingtonePermission(RequestType_Ringtone, itemId);
                    } else {
                        requestWriteSettingsPermission(RequestType_Ringtone, itemId);
                    }
                }
                break;
            case ContextMenuGroup_NotificationSound:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(RequestType_NotificationSound, itemId);
                    } else {
                        requestWriteSettingsPermission(RequestType_NotificationSound, itemId);
                    }
                }
                break;
            case ContextMenuGroup_AlarmSound:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(RequestType_AlarmSound, itemId);
                    } else {
                        requestWriteSettingsPermission(RequestType_AlarmSound, itemId);
                    }
                }
                break;
            case ContextMenuGroup_Share:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String share = getNowPlayingText(audioItem);
                            if (share.length() == 0) {
                                String theme = ColorHelper.getAppName(this, themeIndex);
                                share = getString(R.string.listening_to, theme);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case ContextMenuGroup_CacheGetAndPlay:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the autoplay and load
                        // PendingIntents from matching each other, or earlier ones, and being
                        // merged by the system.
                        int autoplayIntentId = RequestCodes.next();
                        Playlist loadedPlaylist = playlist;
                        String caption = track.title;
                        Intent autoplayIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 3);
                        if (loadedPlaylist != null) {
                            autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", loadedPlaylist.id);
                        }
                        String prefix = Radio113778_PlaylistManager.getPackagePrefix();
                        autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (caption != null && ! caption.isEmpty()) {
                            autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", caption);
                        }
                        Intent loadIntent = Radio113778_PlaylistManager.createLoadIntent(this, "Radio113778_playlist.json");
                        int requestCode = RequestCodes.next();
                        // The PendingIntent that reloads the saved playlist travels inside the
                        // autoplay intent.
                        PendingIntent loadCompleteIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                        autoplayIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT", loadCompleteIntent);
                        PendingIntent autoplay = PendingIntent.getService(this, autoplayIntentId, autoplayIntent, 0);
                        if (autoplay != null) {
                            // With the cache service bound, the download is queued on it directly;
                            // otherwise a DOWNLOAD intent carrying the same autoplay PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri, false, true, autoplay);
                            } else {
                                Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", track.uri);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", autoplay);
                                startService(intent);
                            }
                            final String actionName = getEventPrefix();
                            final String context = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ContextMenuGroup_CacheGet:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && ! track.type.isLiveStream()) {
                        // Without a bound cache service, the download is requested through an
                        // intent with autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", track.uri);
                            intent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                }
                break;
            case ContextMenuGroup_CacheCancel:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case ContextMenuGroup_PlayPause:
            case ContextMenuGroup_Play:
                playTrack(itemId);
                final String actionName = getEventPrefix();
                final String context = getActivityTitleForAnalytics();
                break;
            case ContextMenuGroup_Pause:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(itemId);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ContextMenuGroup_Stop:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(itemId);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ContextMenuGroup_PlayRestart:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(itemId);
                    boolean altered = false;
                    // Restart seeks the current track to 0. Other rows only have their cached size
                    // set to 0, and the rows are redrawn only when something was changed.
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        altered = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            altered = true;
                        }
                    }
                    if (altered) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ContextMenuGroup_CacheRemove:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // Deletion goes through an intent when the cache service is not bound, or
                        // through a direct call when it is.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the two managed dialogs. Cancelling the waiting dialog cancels the fetch and removes
     * the dialog, so the next showDialog creates a new one. The info dialog inflates
     * trackInfoView, which onPrepareDialog fills every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_WAITING:
                ProgressDialog waiting = new ProgressDialog(this);
                waiting.setMessage(getString(R.string.getting_track_info));
                waiting.setIndeterminate(true);
                waiting.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });
                dialog = waiting;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface did, int view)
                        {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dia)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Fixed switches for the context-menu entries and the share action; none of them is reassigned
     * in this class.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareVisible = true;
    private boolean alarmAllowed = false;

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean doTask = false;
        if (url != null && ! url.equals(lastBadHtml)) {
            doTask = true;
        }
        return doTask;
    }

    /**
     * One listener serves both buttons and tells them apart by which; cancelListener handles back
     * or an outside tap.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                ;
        dialog.create().show();
    }

    private void showToast(String message)
    {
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
     * Clears the pending fetch, then on the UI thread closes the waiting dialog and fills the
     * fields. Stream metadata, when present, adds the song to the title and builds the status and
     * listener lines that go into trackInfoShoutcast.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio113778.DIALOG_WAITING);

                    String prefix = "";
                    // The metadata is compared by reference with StreamMetadata.empty(), so only
                    // an object that is not the one empty() returns adds song and listener
                    // details.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title follows the station title after two line separators,
                            // for example "Radio A", blank line, "Tune".
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 is shown as offline and any other value as online; the
                        // listener counts and bitrate follow, one per line.
                        prefix = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        prefix += sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        prefix += sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        prefix += sep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        prefix += sep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = prefix;
                    // Artist, album and year are emptied so those sections are hidden for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Radio113778.this.showDialog(Radio113778.DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

}
