/*
 * Shows a radio playlist in a list and drives its playback through a bound audio service, with
 * play, pause and stop controls, a seek bar and time text that blinks while paused, a track info
 * dialog, share actions and ringtone, notification and alarm actions. The playlist is either built
 * at once from resource arrays or loaded and expanded by the playlist manager service, whose local
 * broadcasts hand it back; it is then matched against the service's playlist and given to the list
 * adapter. onCreate wires the views and starts loading, onStart binds the service and registers
 * the receivers, and onStop undoes both. The service connection reconciles the two playlists and
 * may start playback on a fresh launch. Cached-download state is handled through an audio cache
 * service when its connection is up, and through intents to that service otherwise.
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

/**
 * The adapter calls back into this activity for row taps (onItemClick) and row context menus
 * (onCreateItemContextMenu), and the control buttons report to onClick.
 */
public class Radio113802 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    /**
     * Each context menu item uses one of these values as its group id and the list position as its
     * item id, so onContextItemSelected can switch on the group and still know the row.
     * onCreateItemContextMenu adds the INFO, RINGTONE, NOTIFICATION, ALARM and SHARE entries;
     * onContextItemSelected handles every group listed here.
     */
    static class ContextMenuItemGroupIds {
        // Ringtone on the device
        static final int RINGTONE = 1;
        // Notification sound
        static final int NOTIFICATION = 2;
        // Alarm sound
        static final int ALARM = 3;
        // Share
        static final int SHARE = 4;
        // Show track info
        static final int INFO = 6;
        // Start download and auto-start
        static final int START_DOWNLOAD_AND_PLAY = 11;
        // Add to download queue
        static final int DOWNLOAD_ADD_TO_QUEUE = 12;
        // Cancel download or remove from queue
        static final int DOWNLOAD_CANCEL_OR_REMOVE_FROM_QUEUE = 13;
        // Play track
        static final int PLAY = 14;
        // Play or pause
        static final int PLAY_OR_PAUSE = 15;
        // Pause
        static final int PAUSE = 16;
        // Stop
        static final int STOP = 17;
        // Reset position and clear size data
        static final int CLEAR_SIZE_DATA = 18;
        // Delete file (for audio cache files)
        static final int DELETE_CACHE_FILE = 19;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * GETTING_TRACK_INFO_DIALOG is the progress dialog shown while track info is fetched,
     * TRACK_INFO_DIALOG shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These three codes serve both as the remembered pendingPermissionType and as the runtime
     * permission request codes, so onRequestPermissionsResult can map them back to TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_SAVE_SET_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;

    // Play option and player type handed to the audio service
    private static final int DEFAULT_PLAY_OPTION = 3;
    private static final int STREAM_PLAYER_TYPE = 3;

    private static boolean isFirstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the previously bound service while serviceBound is false; every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are set by cacheServiceConnection; while audioCacheService
     * is null, the download and delete actions start AudioCacheService with an intent instead of
     * calling it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;

    /**
     * The track info fields are written by applyTrackInfo or the TrackInfoCallback, read by
     * onPrepareDialog, and saved and restored through the instance state bundle so the dialog
     * shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, and onCreate
     * treats a restored value as a request to show track info again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of a stream whose info page failed with code -3 or -1; isNewHtml returns false for
     * that uri, so the next info request for it shows empty metadata without a network call.
     * Marked volatile so a write from another thread is seen by the reader.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays have to go through the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification; consumed by whichever of
     * onServiceConnected or setupAdapter first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu exists or when the refresh entry was removed;
     * showRefreshProgress expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it later; it is also saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader pendingLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet computed; onCreate fills it from ColorHelper, and the share code uses it to
     * pick the app name.
     */
    int themeIndex = -1;
    /**
     * Both are -1 when no ringtone request is pending; otherwise they carry the request type and
     * the list position across the settings screen, the rationale dialog and the permission
     * prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new shuffle or repeat message replaces the text of the
     * last one.
     */
    private Toast toast = null;
    /**
     * Defaults for the control colours until applyThemeColors replaces them.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only once the connection arrives, while bindRequested is set as
     * soon as bindService is called; together they stop onStart from binding twice while a bind is
     * still in flight, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The three sound actions start disabled, so onCreateItemContextMenu leaves their entries out
     * and onContextItemSelected ignores those groups; sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the toolbar share action is kept in onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with the activity, so runnables posted to it run on the main thread where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index passed by the launching intent as AutoPlayTrack, -1 when none; when set it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef leads to the
            // AudioService; the null checks below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the controls in line with the service before the playlists are reconciled.
            updateNowPlayingUi();

            // Resumes the blinking time display when the service is already paused on this
            // playlist, for example after a rotation.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty playlist that matches this one, the service's
            // instance is adopted so both share the same current index and state; if the service's
            // playlist is null or empty, this playlist is handed to it. A matching check that
            // fails leaves both playlists as they are.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same list
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = DEFAULT_PLAY_OPTION;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = DEFAULT_PLAY_OPTION;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused on a playlist
                // that is not the same as this one, so a launch never interrupts playback and
                // never restarts this playlist while it is paused.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins: with AutoPlayTrack 4 and a stopped
                // service, track 4 plays and autoPlayPending is also cleared so track 0 is not
                // started afterwards. Both are cleared even when playback was not allowed, so a
                // later reconnect after onStart does not try again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service reference comes from the same kind of binder as the audio service;
            // once set, the download actions call it directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile is called with the shared data file name before mergeAndDelete receives
            // this activity's own file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio113802_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping pendingLoader with the binding keeps no loader tied to a cache service that
            // is gone.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the time display while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is looked up lazily by setTimeText and may still be null; each run
            // flips blinkVisible, so the time text alternates between shown and hidden on every
            // tick.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs once per second only while the service reports playing: each run re-posts
            // itself with a 1000 ms delay, and the first run after pausing or stopping simply does
            // not re-post.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text falls back to
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable is posted on the seek bar when there is one, otherwise on
                        // the time view; both post to the main thread.
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which uses it to register the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio113802_activity_title);

        // Hook up play and pause buttons
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced by the radio controls layout; with setInflatedId(View.NO_ID)
            // the inflated root keeps the id from its own layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons live inside the inflated controls, so they can be found only after the stub
        // is inflated; clicks on them arrive in onClick.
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

        // Set up recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, which lets the RecyclerView skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorHelper.getThemeIndex(this);
        }

        boolean startTrackInfo;
        // Restores everything onSaveInstanceState wrote; keys that were not written come back as
        // null, false or the given default.
        if (savedInstanceState != null) {
            startTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // We were getting track info when we were paused
                startTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view, which also records it again in
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Lets onCreateOptionsMenu restart the refresh progress that was running before
            // recreation.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            startTrackInfo = false;
        }

        boolean fromNotification;
        // autoPlayTrack is read only on a fresh start, because the launching intent is kept
        // across recreation.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play is wanted only on a fresh launch: a launch from the notification or a
        // recreation after rotation leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Let the playlist manager load and expand the playlist, if necessary
        if (!Radio113802_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable checks the track type and file arrays to decide whether the playlist
            // must be produced by the playlist manager instead of being built here.
            playlistExpandable = Playlist.isExpandable(this,
                                               R.array.Radio113802_track_types,
                                               R.array.Radio113802_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load with a one-day age limit, unless track info was being shown
                loadPlaylist(!showingTrackInfo && !startTrackInfo
                             ? 86400000L
                             : 0L);
            } else {
                // The direct path builds the playlist synchronously from the four resource arrays
                // and attaches the adapter at once, using the same name, source, order, repeat
                // mode and id that expandPlaylist gives its template.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio113802/radio_playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                                                   R.array.Radio113802_track_files,
                                                   R.array.Radio113802_track_titles,
                                                   R.array.Radio113802_track_descriptions,
                                                   R.array.Radio113802_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point neither playlist nor audioService has been set, so getPlaylistMode
                // yields SEQUENTIAL.
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // The manager is already busy, so no new load is started; the flags are recomputed
            // only on a fresh start because a recreation restored them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio113802_track_types,
                        R.array.Radio113802_track_files);
            }
            // The options menu does not exist yet, so this only records progressStarted for
            // onCreateOptionsMenu.
            if (Radio113802_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set initial colors
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If not already bound, bind to the service
        if (!serviceBound && !bindRequested) {
            // The bind intent carries the START action and STREAM_PLAYER_TYPE; BIND_AUTO_CREATE
            // creates the service when it is not running, and the connection arrives later in
            // onServiceConnected.
            bindRequested = true;
            Intent intent = new Intent("com.LorbeTix.MusicSince50.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registration and unregistration stay paired across start and stop
        // cycles.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorbeTix.MusicSince50.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a stop and restart audioService still holds the earlier service, so the controls
        // can update here before the new binding arrives; on first start this does nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share entry is always shown on the toolbar with the share
        // icon; otherwise it is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists; its reference is kept so
        // showRefreshProgress can expand its action view, and a progress request made before the
        // menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the refresh progress if it was requested before the menu was ready
            if (progressStarted) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so onCreate can treat its presence as a sign that
        // track info was being fetched.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll offset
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position, so we can later restart right here
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity comes back: the manager's
        // status EXPANDED leads to a new expansion, SAVED to a load with a one-day age limit
        // (86400000 ms = 24 × 60 × 60 × 1000), and any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio113802_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other value throws
     * IllegalArgumentException. In this class it only receives TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Example: after an error with code -1 for uri "x", isNewHtml("x") is false; a null uri is
     * also false, so such a stream goes straight to empty metadata.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is stored in trackInfoView so onPrepareDialog can fill it each
            // time the managed dialog is shown; both the OK button and cancelling clear
            // showingTrackInfo.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog; cancelling it stops the running fetch, forgets the
            // pending item and removes the dialog so the next request builds a fresh one.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The title falls back to track_has_no_title; each of the artist, album, year,
                // shoutcast and description sections shows its heading, line and text only when
                // its value is non-empty and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                                     ? getString(R.string.track_has_no_title)
                                     : trackInfoTitle);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Restore the scroll position after the dialog has been displayed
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
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (text != null) { text.setVisibility(View.GONE); }
                    }
                }
                break;
            // Showing the progress dialog is what starts the work: a live stream uses
            // RemoteInfoTask unless its uri is lastBadHtml, an asset uses AssetInfoTask on an
            // opened file descriptor, and any other item uses FetchTrackInfoTask on its uri.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            RemoteInfoTask.LoadCallback listener = new RemoteInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A page without a status line (codes -3 and -1) keeps its address.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            };
                            RemoteInfoTask htmlLoader = new RemoteInfoTask(listener);
                            trackInfoTask = htmlLoader;
                            // Every RemoteInfoTask outcome ends in showTrackInfo, with real
                            // metadata on success and empty metadata on error.
                            htmlLoader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                        break;
                    }
                    pendingTrackItem = audioItem;
                    // This callback fills the dialog fields directly instead of going through
                    // applyTrackInfo, and always leaves the shoutcast section empty.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            // A null result leaves artist, album and year empty.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // The asset path is the playlist folder joined with the item uri when the
                    // folder is non-empty, for example folder "music" and uri "a.mp3" give
                    // "music/a.mp3"; otherwise the uri alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask metadataLoader = new AssetInfoTask(listener);
                        trackInfoTask = metadataLoader;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{audioItem.uri});
                } else {
                    // With no item pending there is nothing to fetch; the removal is posted so it
                    // happens after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * track info dialog with the scroll reset to the top. The RemoteInfoTask callbacks and the
     * failed-asset fallback all end here.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;
        // The check compares by reference with StreamMetadata.empty(); only other metadata objects
        // build the extended title and the status block.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String ls = System.getProperty("line.separator");
            // Example: item title "Jazz FM" and song title "Blue" give "Jazz FM", a blank line,
            // then "Blue"; an empty song title leaves just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + ls + ls + metadata.getSongTitle()
                    : audioItem.title;
            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each formatted from its string
            // resource.
            shoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + ls
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + ls
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + ls
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + ls
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year, so those sections are always cleared and hidden
        // by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This activity has no current-track screen, so the entry only shows a
            // no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the current position, then restart the expansion
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // item is passed on to the base class.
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // With an active service the text is listening_to filled with the now-playing text
                // (unless that is the no_track text), followed by the item uri for remote items;
                // without one it is built from the playlist's current item; if still empty it
                // names the app.
                String subject = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                        && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += ' ';
                        }
                        subject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the base class also receives them
                // after the order has been changed.
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stopping goes through a service start with the stop action instead of a direct
                // call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LorbeTix.MusicSince50.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of an AudioService.PlaybackState constant,
                // since valueOf converts it.
                String state = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.STATE");
                intent.getIntExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops blinking and resets the seek bar and
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title, except when it already shows
                    // the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateNowPlayingUi, which also restarts the
                    // once-per-second progress updates.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position is copied to the seek bar when there is one, and always to the
            // time text.
            if ("com.LorbeTix.MusicSince50.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.LorbeTix.MusicSince50.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.LorbeTix.MusicSince50.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes no_track; a non-empty text is cleared when the
                // service is already stopped and the title is not no_track, so a stopped stream
                // does not keep showing its last song.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Clear the text once a stream that has been playing is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR action reaches this branch; its message, when present, replaces the
            // title. TRACK_CHANGED leads to no action here.
            if (!"com.LorbeTix.MusicSince50.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LorbeTix.MusicSince50.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it is saved with the instance
     * state. playTrack and onStop null trackTitleView, which is also what makes updateNowPlayingUi
     * take the title from the service again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up on first use and cached.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updateNowPlayingUi() {
        // Acts only when bound to a service playing this playlist. An active service supplies the
        // title (only while the title view is not cached) and the current time, and starts the
        // progress updater one second later if playing; an inactive one shows 0:00.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1
                                   ? TimeFormatter.format(currentPosition)
                                   : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            // The time is forced visible so stopping mid-blink never leaves it hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The only place the seek bar is looked up; onStop drops it again.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playback counts only when the service holds this playlist. Example: playing another
        // playlist gives false, so the play button shows and the pause button hides.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a matching playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // The play button hands this playlist to the service and asks it to play the
                    // playlist's current index, or index 0 when there is no playlist.
                    if (audioService != null) {
                        // Set the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAY_OPTION;
                        // Start playing the current (or first) track
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX",
                                            playlist != null
                                            ? playlist.getCurrentIndex()
                                            : 0);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE",
                                STREAM_PLAYER_TYPE);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(stopIntent);
                    }
                    break;
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local playlist's current index moves and the rows are redrawn, without
                // starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // saying which is now on.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step; a missing playlist counts as OFF.
                case R.id.indicator_repeat:
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order is set on both the local playlist and the service's playlist, which may be the
     * same object, and saved under PLAYLIST_MODE with commit, which writes synchronously. A null
     * or empty message shows no toast, as for the menu entries.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String statusMessage) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }

        // Save this preference
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the local playlist through its
     * field; the choice is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save this preference
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The local playlist's order wins, then the service's, and SEQUENTIAL is used when neither
     * exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * A named preferences file, so the repeat and order choices are stored under that file name
     * and not under this activity's own preferences.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.LorbeTix.MusicSince50.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap the playlist so the existing
        // adapter and its rows are reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio113802
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Returns the list to the row saved by saveListPosition, or to row 0 when none was saved.
        restoreScrollPosition();

        // Mirrors the auto-play step in onServiceConnected for the case where the playlist arrives
        // after the service is bound. Example: autoPlayPending with a paused service on another
        // playlist starts track 0; with no request pending the method returns and leaves
        // autoPlayPending unchanged.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Not changing the track
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local playlist's index is set first; the item is then taken from the adapter, and
     * nothing is sent unless both the item and a service reference exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = DEFAULT_PLAY_OPTION;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes updateNowPlayingUi take the title from the
            // service again.
            trackTitleView = null;
            // When the reference is left over from an earlier binding, the play intent is also
            // used to bind again, and the controls update once onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not try to show dialogs for a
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
    public void onStop() {
        super.onStop();

        // Save the playlist to a file
        if (playlistExpandable && !Radio113802_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver field is nulled after unregistering so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped and the refresh progress is hidden, which also clears
        // progressStarted.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the position of the first fully visible item
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // row 0.
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // The row, the playlist's player state and its current index are written
                    // together with commit.
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position given by onCreateItemContextMenu; -1 belongs to some
        // other menu and goes to the base class.
        int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case ContextMenuItemGroupIds.INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        // Start the request for track info
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            // Each sound action first needs the system write-settings permission (from Android 6.0
            // on) and then storage permission; requestWriteSettingsPermission and
            // requestSaveAndSetSound remember the type and position across those steps.
            case ContextMenuItemGroupIds.RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSaveAndSetSound(REQUEST_SAVE_SET_RINGTONE_PERMISSIONS, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_SET_RINGTONE_PERMISSIONS, listPosition);
                    }
                }
                break;
            case ContextMenuItemGroupIds.NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSaveAndSetSound(REQUEST_NOTIFICATION_PERMISSIONS, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, listPosition);
                    }
                }
                break;
            case ContextMenuItemGroupIds.ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSaveAndSetSound(REQUEST_ALARM_PERMISSIONS, listPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, listPosition);
                    }
                }
                break;
            case ContextMenuItemGroupIds.SHARE: {
                // The shared text comes from buildNowPlayingText, with the app name as the
                // fallback text.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case ContextMenuItemGroupIds.START_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next keep this PendingIntent
                        // and the nested load PendingIntent from being matched to earlier ones,
                        // since PendingIntent matching ignores extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // The play intent carries the row, player type, playlist id, the manager's
                        // action prefix and the title, so the service can play the item after the
                        // download.
                        Intent playIntent = new Intent("com.LorbeTix.MusicSince50.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TRACK_INDEX", listPosition);
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYER_TYPE", STREAM_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio113802_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LorbeTix.MusicSince50.extra.TITLE", title);
                        }

                        // Pass a playlist load intent to be triggered on creation
                        Intent loadIntent = Radio113802_PlaylistManager.createLoadIntent(this, "Radio113802_playlist.json");
                        playIntent.putExtra("com.LorbeTix.MusicSince50.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is asked directly to download with auto-play;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ContextMenuItemGroupIds.DOWNLOAD_ADD_TO_QUEUE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same download without auto-play: a DOWNLOAD intent with AUTOPLAY false,
                        // or a direct download call on a bound cache service.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case ContextMenuItemGroupIds.DOWNLOAD_CANCEL_OR_REMOVE_FROM_QUEUE: {
                // Cancelling needs a bound cache service; there is no intent route for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both play entries simply play the row; pausing a playing row is left to the PAUSE
            // entry.
            case ContextMenuItemGroupIds.PLAY:
            case ContextMenuItemGroupIds.PLAY_OR_PAUSE:
                playTrack(listPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenuItemGroupIds.PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = DEFAULT_PLAY_OPTION;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case ContextMenuItemGroupIds.STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = DEFAULT_PLAY_OPTION;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case ContextMenuItemGroupIds.CLEAR_SIZE_DATA:
                // For the current track the service seeks to 0 and the cached size is set to 0;
                // for any other row only the size is reset, which needs a bound cache service. The
                // rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.playerType = DEFAULT_PLAY_OPTION;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(listPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(listPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ContextMenuItemGroupIds.DELETE_CACHE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        // Deleting goes to a bound cache service directly, or through a DELETE
                        // intent otherwise.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.LorbeTix.MusicSince50.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.LorbeTix.MusicSince50.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the write-settings permission needs no runtime grant, so it always
        // counts as granted there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The request is remembered before the prompt; OK opens the system write-settings screen for
     * this package, whose result comes back in onActivityResult, while Cancel or dismissal forget
     * it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the screen to allow writing settings
                                Intent openSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                openSettings.setData(Uri.parse("package:com.LorbeTix.MusicSince50"));
                                startActivityForResult(openSettings, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // The grant is checked directly instead of through resultCode; if it was given, the
            // remembered request continues with the storage permission step.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestSaveAndSetSound(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestSaveAndSetSound(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = itemId;
        // Without storage permission the request either explains first (when the system asks for a
        // rationale) or prompts directly; the request code is passed as the permission code so
        // onRequestPermissionsResult knows the ringtone type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio113802.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            case REQUEST_SAVE_SET_RINGTONE_PERMISSIONS:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSIONS:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSIONS:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * One listener serves both buttons, so callers switch on which button was pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_SET_RINGTONE_PERMISSIONS:
                // An empty grantResults array, as Android returns when the request is interrupted,
                // counts as denied; the position comes from pendingPermissionItem, remembered
                // before the prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is forgotten whatever the outcome.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and an item; live
     * streams and a ringtone on a device without telephony are refused with a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LorbeTix.MusicSince50.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                 .show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // Match the controls background to the toolbar color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsHeader = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHeader != null) {
                controlsHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio113802_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album only gives
     * "Song (B)"; a remote item appends a space and its uri; an item without a title uses its uri
     * alone. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Add information on the track
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String audioLocation = audioItem.uri;
                if (audioLocation != null && audioLocation.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index gives no menu entries at all. Every entry uses the row index as its
        // item id so onContextItemSelected can find the row again.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(ContextMenuItemGroupIds.INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, unlike the notification and alarm entries.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(ContextMenuItemGroupIds.RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(ContextMenuItemGroupIds.NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ContextMenuItemGroupIds.ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(ContextMenuItemGroupIds.SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    private void applyThemeColors(int themeColor) {
        // With -1 the colour comes from the toolbar theme's text colour; when no toolbar theme is
        // set, controlColor keeps its earlier value.
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                controlColor = themeColor;
            }
        } else {
            controlColor = themeColor;
        }
        // Initialize the tint color to match the non-tinted color
        controlTint = controlColor;
        // The tint starts as controlColor and becomes the toolbar theme's accent colour when that
        // theme exists.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }
        // Play, pause and stop icons and the title and time text all receive controlColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled in
     * PlaylistManagerReceiver, where a missing or too old file leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.action.LOAD",
                null,
                this,
                Radio113802_PlaylistManager.class
        );
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113802_playlist.json");
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio113802_PlaylistManager.class
        );
        // An empty template with the same name, order, repeat mode and id as the direct path is
        // placed in the manager's static slot before the service is started, so the expansion
        // fills that playlist.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio113802/radio_playlist_30";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playbackOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio113802_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio113802_track_files);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio113802_track_titles);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio113802_track_descriptions);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio113802_track_types);
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113802_playlist.json");
        // The manager saves the playlist itself after expanding, so the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        loadIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);
        // The progress stays visible until PLAYLIST_EXPANDED arrives, or an ERROR broadcast with
        // status ERROR_EXPANDING, or onStop.
        showRefreshProgress();
    }

    /**
     * Without the menu item the request is only recorded; with it the action view is expanded and
     * nothing is left pending.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start the progress once the menu item is available
            pending = true;
        }
        progressStarted = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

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
     * A file counts as present only with a bound cache service and a non-empty name whose cache
     * path exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Moves the current track of the new playlist to the item the service is playing
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the comparison.
                Playlist.prepare();
                // If the service already holds this very playlist, the index is kept and only
                // the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    // A service playlist that does not match is left untouched, and the new
                    // playlist is not handed to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri. Example: the service's index is 3 but its current
                    // item sits at 5 in the new list, so index 5 is used.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist, in which case the new one is handed
            // over without any index change.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = DEFAULT_PLAY_OPTION;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldUpdateService = true;
            if ("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: the service is not
                // updated when it is missing or holds a different non-null playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldUpdateService = false;
                }
                // A loaded playlist always starts with repeat off and takes its order from the
                // playlist it replaces.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder currentPlaybackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio113802_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackOrder = currentPlaybackOrder;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // Saving right after loading writes the loaded list back to the playlist file.
                    savePlaylist();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAY_OPTION;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved file, or one older than the age limit, falls back to expanding from the
            // resource arrays.
            if ("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the resources
                expandPlaylist();
                return;
            }
            // Handled like a load but without saving, since the manager was asked to save after
            // expanding, and the refresh progress is hidden.
            if ("com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    shouldUpdateService = false;
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder currentPlaybackOrder = getPlaylistMode();
                Playlist expandedPlaylist = Radio113802_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackOrder = currentPlaybackOrder;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = DEFAULT_PLAY_OPTION;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR reaches this branch; its status extra must name a PlaylistStatus
            // constant, and only ERROR_EXPANDING hides the progress. PLAYLIST_SAVED leads to no
            // action here.
            if (!"com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Radio113802 radio;

        /**
         * Runs off the main thread and reads the activity's fields directly. For each row with a
         * cache entry it clears the item flag when the cached file is gone, and for a downloaded
         * entry sets the flag or resets the state to NONE depending on whether the file exists.
         * With a service, queued items are downloaded when the network allows it, stale PLAYING or
         * STREAMING entries become STOPPED, and the current item gets STREAMING, PLAYING or
         * PAUSED; a stopped current item is left alone. The loop ends early when cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item, so no row matches it.
                    boolean playingThisPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (!(storageAvailable && radio.isCachedFilePresent(cacheItem.fileName))) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Update the current item
                        if (playingThisPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            radio.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // The audio service is not up
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (storageAvailable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Example: one downloaded entry whose file is missing is reset to NONE and the result
            // is true, which makes onPostExecute redraw the list.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and it changed at least one
            // entry.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request, and is written to
     * the same file name that loadPlaylist reads.
     */
    void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.LorbeTix.MusicSince50.Radio113802.PlaylistManager.action.SAVE",
                null,
                this,
                Radio113802_PlaylistManager.class
        );
        saveIntent.putExtra("com.LorbeTix.MusicSince50.PlaylistManager.extra.FILENAME",
                "Radio113802_playlist.json");
        Radio113802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
